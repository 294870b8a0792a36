/*
 * Base for secondary screens. setSecondaryToolbar installs the layout's toolbar as the action bar
 * with an up arrow, hides its close button, progress and no-connection indicators and logo, and
 * shows the title from getTitle. A subclass must call it after setContentView, as
 * JoinGroupActivity does. The back key and the up arrow both go back with the reverse slide
 * animation.
 */
package com.ralnerix.smarthome.heater.activity;

import android.content.Context;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;

/**
 * <p>This is a base class for secondary screens so that this would have the same behaviour. This
 * class is extending the base class so that the action bar main setup coming from the base class
 * would be used here as well.<p>
 */
public abstract class SecondaryActivity extends ProjectBaseActivity {

    // ...................................................................................
    protected void setSecondaryToolbar() {
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        ActionBar ab = getSupportActionBar();
        if (ab != null) {
            ab.setDisplayHomeAsUpEnabled(true);
            // The action bar's own title is cleared; the visible title comes from the
            // toolbar_title view below.
            ab.setTitle("");
        }

        // Each lookup is guarded because the toolbar is null when the layout has no R.id.toolbar
        // view.
        View buttonClose = toolbar != null ? toolbar.findViewById(R.id.button_toolbar_x) : null;
        if (buttonClose != null)  {
            buttonClose.setVisibility(View.GONE);
        }
        View indicator = toolbar != null ? toolbar.findViewById(R.id.indicator_no_connection) : null;
        if (indicator != null)  {
            indicator.setVisibility(View.GONE);
        }
        View indicatorMinor = toolbar != null ? toolbar.findViewById(R.id.indicator_minor_progress) : null;
        if (indicatorMinor != null)  {
            indicatorMinor.setVisibility(View.GONE);
        }

        TextView titleTextView = toolbar != null ? toolbar.findViewById(R.id.toolbar_title) : null;
        ImageView logoImageView = toolbar != null ? toolbar.findViewById(R.id.toolbar_logo) : null;

        if (titleTextView != null) {
            // The title text comes from the subclass through getTitle.
            titleTextView.setText(this.getTitle(this));
            titleTextView.setVisibility(View.VISIBLE);
        }
        if (logoImageView != null) {
            logoImageView.setVisibility(View.GONE);
        }
    }

    // ...................................................................................
    protected abstract String getTitle(Context ctx);

    // ...................................................................................
    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // The back transition is applied after the superclass handles back.
        overridePendingTransition(R.anim.move_back_in, R.anim.move_back_out);
    }

    // ...................................................................................
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The superclass result is ignored. The up arrow maps to onBackPressed so it gets the same
        // animation, and every other item returns false.
        super.onOptionsItemSelected(item);
        switch (item.getItemId()) {
            case android.R.id.home:
                onBackPressed();
                return true;
            default:
                break;
        }
        return false;
    }

}
