// Stand-in for React Native's ViewManager: this app's package makes none, so it stays empty.
package com.facebook.react.uimanager;

public abstract class ViewManager {
}
