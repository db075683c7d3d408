// Stand-in for MPAndroidChart (com.github.PhilJay:MPAndroidChart): the registry does not serve it.
package com.github.mikephil.charting.components;

public abstract class ComponentBase {
    private boolean enabled = true;

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }
}
