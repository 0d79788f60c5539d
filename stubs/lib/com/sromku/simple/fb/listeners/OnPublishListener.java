// Stand-in for Simple Facebook 2.x's listeners.OnPublishListener, written from the app's calls.
package com.sromku.simple.fb.listeners;

/** Completes with the new post id. */
public abstract class OnPublishListener extends OnActionListener<String> {
}
