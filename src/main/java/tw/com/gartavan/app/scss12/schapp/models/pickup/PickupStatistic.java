/*
 * Activity that only shows the pickup statistic layout, with no data loading or listeners.
 */
package tw.com.gartavan.app.scss12.schapp.models.pickup;

import android.os.Bundle;

import base.BaseActivity;

import tw.com.gartavan.app.scss12.yunlinschapp.R;

public class PickupStatistic extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pickup_statistic);
    }

}
