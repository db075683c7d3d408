package app.base;

import base.BaseActivity;

import observer.Observer;

import loadstate.Loadable;
import loadstate.Refreshable;

/**
 * 最底層的view
 */
public abstract class BaseView extends BaseActivity implements Loadable, Refreshable, Observer {
}
