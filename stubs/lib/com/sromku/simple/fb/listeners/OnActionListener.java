// Stand-in for Simple Facebook 2.x's listeners.OnActionListener, written from the app's calls.
package com.sromku.simple.fb.listeners;

public abstract class OnActionListener<T> {

    public abstract void onComplete(T response);
}
