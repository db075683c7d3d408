package tw.com.gartavan.app.scss12.schapp.core;

import tw.com.gartavan.app.scss12.schapp.AppDriver;
import tw.com.gartavan.app.scss12.schapp.eii_platform.login.EiiLoginActivity;

/**
 * The EII build's start: its launcher, started as that build's phone starts it (the start's
 * -Dlaunch.activity), with the platform's fixed hosts (portal.example, staging.portal.example,
 * api.example) reaching the stand-in through the run's hosts mapping and PlatformFront.
 */
final class EiiStart {
    private EiiStart() {
    }

    static AppDriver launch() {
        AppDriver.server();
        return new AppDriver().launch(0, EiiLoginActivity.class.getName());
    }
}
