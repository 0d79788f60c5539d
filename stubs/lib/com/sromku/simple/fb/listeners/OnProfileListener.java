// Stand-in for Simple Facebook 2.x's listeners.OnProfileListener, written from the app's calls.
package com.sromku.simple.fb.listeners;

import com.sromku.simple.fb.entities.Profile;

public abstract class OnProfileListener extends OnActionListener<Profile> {
}
