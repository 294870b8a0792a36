/*
 * Shows the user's third-party integration links: a fixed row for each of five known services,
 * plus a list of custom remote API links. onCreateView wires the rows and the list but loads
 * nothing. Loading starts when checkForOutdatedData calls tryRequestCredentials. The reply goes to
 * afterGotCredentials, which stores the links, maps each one to an IntegrationType in
 * enabledIntegrations, and calls refreshUI to set each row's state text and fill the adapter.
 * Tapping a row opens that service's settings fragment with its mapped link; tapping a list item
 * opens the remote API settings for that link.
 */
package com.ralnerix.smarthome.heater.fragments;

import android.content.Context;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.DrawableRes;
import androidx.annotation.IdRes;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.StringRes;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.SimpleItemAnimator;

import com.ralnerix.smart.heater.com.slabs.service.data.ClientErrorHolder;
import com.ralnerix.smart.heater.com.slabs.service.data.RemoteUserServiceClientLink;
import com.ralnerix.smarthome.heater.activity.R;
import com.ralnerix.smarthome.heater.utils.ProjectUIUtils;

import java.util.ArrayList;
import java.util.Dictionary;
import java.util.Hashtable;
import java.util.List;

public class FragIntegrationsList extends FragBaseMain
{
    /**
     * Each of these holds the state label returned by enableIntegration, or null if its row is
     * missing from the layout; refreshUI checks for null before each use.
     */
    private TextView amazonView;
    private TextView futureHomeView;
    private TextView googleHomeView;
    private TextView homeyView;
    private TextView remoteApiView;
    private TextView tibberView;

    private RecyclerView recyclerView;
    private ContentAdapterUserServiceClientLinks listAdapter;

    /**
     * Keyed by IntegrationType.getId(), not by the link's own client id. Rebuilt from links after
     * every successful fetch and read by refreshUI and the actionTo…Settings methods.
     */
    private Dictionary<Long, RemoteUserServiceClientLink> enabledIntegrations = new Hashtable<>();
    /**
     * Last successfully fetched links. After a failed fetch it keeps its old contents.
     */
    private List<RemoteUserServiceClientLink> links = new ArrayList<>();

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState)
    {
        // Without shared data nothing can be loaded or navigated, so a blank layout is shown
        // instead.
        if (getSharedData() == null)
            return inflater.inflate(R.layout.frag_empty, container, false);

        ViewGroup contentView = (ViewGroup) inflater.inflate(R.layout.frag_integrations_list, container, false);
        setProgressContentView(contentView);

        // Every row is passed enabled = true, so all five are visible. A null return only means
        // the row's layout id was not found.
        googleHomeView = enableIntegration(contentView, R.id.google_home_layout, R.drawable.ic_google_home, R.string.google_home,
                view -> actionToGoogleHomeSettings(), true);
        homeyView =
                enableIntegration(contentView, R.id.homey_layout, R.drawable.ic_homey_big, R.string.homey, view -> actionToHomeySettings(), true);
        tibberView =
                enableIntegration(contentView, R.id.tibber_layout, R.drawable.ic_tibber_big, R.string.tibber, view -> actionToTibberSettings(), true);
        futureHomeView = enableIntegration(contentView, R.id.future_home_layout, R.drawable.ic_futurehome_logo, R.string.future_home,
                view -> actionToFutureHomeSettings(), true);
        amazonView = enableIntegration(contentView, R.id.amazon_alexa_layout, R.drawable.ic_amazon_alexa_big, R.string.alexa,
                view -> actionToAmazonAlexaSettings(), true);

        recyclerView = contentView.findViewById(R.id.recycler_view);
        if (recyclerView != null)
        {
            // Nested scrolling is off, presumably so the list scrolls with its parent content
            // rather than on its own; that depends on the layout.
            recyclerView.setNestedScrollingEnabled(false);
            Context context = container.getContext();
            LinearLayoutManager layoutManager = new LinearLayoutManager(context);
            recyclerView.setLayoutManager(layoutManager);

            // Change animations are turned off so notifyDataSetChanged in setData redraws rows
            // without a cross-fade.
            RecyclerView.ItemAnimator itemAnimator = recyclerView.getItemAnimator();
            if (itemAnimator instanceof SimpleItemAnimator)
            {
                ((SimpleItemAnimator) itemAnimator).setSupportsChangeAnimations(false);
            }

            listAdapter = new ContentAdapterUserServiceClientLinks();
            recyclerView.setAdapter(listAdapter);
        }

        return contentView;
    }

    @Override
    public boolean afterInflatingOptionsMenu(final @NonNull Menu menu, @NonNull final MenuInflater inflater)
    {
        inflater.inflate(R.menu.addable_menu, menu);
        MenuItem item = menu.findItem(R.id.menu_option_edit);
        // Any failure while restyling the title is swallowed, so the menu still shows with its
        // plain title.
        try
        {
            if (item != null)
            {
                SpannableString spannableString = new SpannableString(item.getTitle());
                // The emphasis colour and a 2× size cover the whole title, from 0 to its length.
                spannableString.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.emphasis)), 0, spannableString.length(), 0);
                spannableString.setSpan(new RelativeSizeSpan(2f), 0, spannableString.length(), 0);
                item.setTitle(spannableString);
            }
        }
        catch (Exception ignored)
        {
        }

        return true;
    }

    @Override
    public boolean afterOptionsMenuItemSelected(final @NonNull MenuItem item)
    {
        // The base handling runs first. The edit item then always reports handled; any other item
        // returns the base result.
        boolean res = super.onOptionsItemSelected(item);

        switch (item.getItemId())
        {
            case R.id.menu_option_edit:
                actionToIntegrationAdd();
                return true;
        }
        return res;
    }

    protected void actionToIntegrationAdd()
    {
        FragIntegrationsAdd fragment = new FragIntegrationsAdd();
        // Passes this fragment's links list itself, as last fetched, so the add screen sees the
        // current links.
        fragment.setState(this.links);
        getSharedData().getDoForward().run(fragment, false);
    }

    /**
     * Looks up the row by layoutId and sets its click listener, icon, name and visibility. Returns
     * the row's state label, or null when the row is absent, so later code must null-check it.
     */
    private TextView enableIntegration(final ViewGroup contentView, final @IdRes int layoutId, final @DrawableRes int imageId,
            final @StringRes int nameId, final View.OnClickListener listener, final boolean enabled)
    {
        TextView stateView = null;

        View layoutView = contentView.findViewById(layoutId);
        if (layoutView != null)
        {
            // The listener goes on the inner integration layout, not on the outer row.
            View integrationView = layoutView.findViewById(R.id.layout_integration_with_state);
            integrationView.setOnClickListener(listener);

            ImageView iconView = layoutView.findViewById(R.id.image_icon);
            iconView.setImageResource(imageId);

            TextView nameView = layoutView.findViewById(R.id.name);
            nameView.setText(nameId);

            layoutView.setVisibility(enabled ? View.VISIBLE : View.GONE);

            stateView = layoutView.findViewById(R.id.state);
        }

        return stateView;
    }

    @Override
    public String getTitle(final Context context)
    {
        return context.getString(R.string.third_party_integrations);
    }

    @Override
    public void checkForOutdatedData(final boolean force, final boolean reconnected)
    {
        // Each outdated-data check also refetches the links, so the rows reflect changes made in
        // the settings screens.
        super.checkForOutdatedData(force, reconnected);
        tryRequestCredentials();
    }

    private void tryRequestCredentials()
    {
        final FragBaseCommon.FragmentSharedData sharedData = getSharedData();
        Context context = getContext();
        // Skips the request while the fragment has no shared data or is detached. That also avoids
        // calling afterRequest for a request that never started.
        if (sharedData == null || context == null)
            return;

        // The callback's arguments are reordered to match afterGotCredentials. beforeRequest(true)
        // starts the progress state, which afterGotCredentials closes with
        // afterRequest(requestId).
        getSharedData().getDataManager().getUserServiceClientLinks(0, beforeRequest(true),
                (userLinks, requestId, errorHolder) -> afterGotCredentials(userLinks, errorHolder, requestId));
    }

    protected void afterGotCredentials(@Nullable List<RemoteUserServiceClientLink> userLinks, final ClientErrorHolder error, final long requestId)
    {
        // An error is handled like an empty reply: it is logged and userLinks is set to null, so
        // the old links stay on screen.
        if (ProjectUIUtils.isError(error))
        {
            ProjectUIUtils.logCommonError("get credentials", error);
            userLinks = null;
        }

        if (userLinks != null)
        {
            links.clear();
            links.addAll(userLinks);

            // The map is replaced only when new links arrived. If the same type occurs twice in
            // the list, put keeps the later link. For example, two links with client ids 6 and 10
            // both map to Tibber, key 6, and the second one wins.
            enabledIntegrations = new Hashtable<>();
        }

        // After an error this refills the existing map from the old links, so nothing is lost.
        for (RemoteUserServiceClientLink link : links)
        {
            IntegrationType integrationType = IntegrationType.getFromClientLink(link);
            if (integrationType != null)
                enabledIntegrations.put(integrationType.getId(), link);
        }

        refreshUI(true);

        // Called on both the success and the error path, so the progress state started by
        // beforeRequest always ends.
        afterRequest(requestId);
    }

    /**
     * Only refreshList rebuilds the list. The fixed rows are always updated from the map.
     */
    private void refreshUI(final boolean refreshList)
    {
        // Only links whose type resolves to RemoteApi (link type 5) go into the list. The
        // fixed-service links appear only through their row's state text.
        if (refreshList && listAdapter != null)
        {
            ArrayList<RemoteUserServiceClientLink> customLinks = new ArrayList<>();
            for (RemoteUserServiceClientLink link : links)
            {
                IntegrationType integrationType = IntegrationType.getFromClientLink(link);
                if (integrationType == null)
                    continue;
                if (integrationType != IntegrationType.RemoteApi)
                    continue;

                customLinks.add(link);
            }

            listAdapter.setData(customLinks);
        }

        // A row shows the "active" text when enabledIntegrations has a link under that service's
        // id, and the "available" text otherwise. All rows use the same pair of strings.
        if (googleHomeView != null)
            googleHomeView
                    .setText((enabledIntegrations.get(IntegrationType.GoogleHome.getId()) != null) ? R.string.google_home_active : R.string.google_home_available);

        if (homeyView != null)
            homeyView.setText((enabledIntegrations.get(IntegrationType.Homey.getId()) != null) ? R.string.google_home_active : R.string.google_home_available);

        if (tibberView != null)
            tibberView.setText((enabledIntegrations.get(IntegrationType.Tibber.getId()) != null) ? R.string.google_home_active : R.string.google_home_available);

        if (futureHomeView != null)
            futureHomeView
                    .setText((enabledIntegrations.get(IntegrationType.FutureHome.getId()) != null) ? R.string.google_home_active : R.string.google_home_available);

        if (amazonView != null)
            amazonView.setText((enabledIntegrations.get(IntegrationType.Alexa.getId()) != null) ? R.string.google_home_active : R.string.google_home_available);

        if (remoteApiView != null)
            remoteApiView
                    .setText((enabledIntegrations.get(IntegrationType.RemoteApi.getId()) != null) ? R.string.google_home_active : R.string.google_home_available);
    }

    protected boolean actionToGoogleHomeSettings()
    {
        FragIntegrationGoogleHome fragment = new FragIntegrationGoogleHome();
        // The link is null when the service is not yet linked. The settings fragment gets the type
        // either way.
        RemoteUserServiceClientLink link = enabledIntegrations.get(IntegrationType.GoogleHome.getId());
        fragment.setState(IntegrationType.GoogleHome, link);
        getSharedData().getDoForward().run(fragment, false);
        return true;
    }

    protected boolean actionToHomeySettings()
    {
        FragIntegrationHomey fragment = new FragIntegrationHomey();
        RemoteUserServiceClientLink link = enabledIntegrations.get(IntegrationType.Homey.getId());
        fragment.setState(IntegrationType.Homey, link);
        getSharedData().getDoForward().run(fragment, false);
        return true;
    }

    protected boolean actionToTibberSettings()
    {
        FragIntegrationTibber fragment = new FragIntegrationTibber();
        RemoteUserServiceClientLink link = enabledIntegrations.get(IntegrationType.Tibber.getId());
        fragment.setState(IntegrationType.Tibber, link);
        getSharedData().getDoForward().run(fragment, false);
        return true;
    }

    protected boolean actionToFutureHomeSettings()
    {
        FragIntegrationFutureHome fragment = new FragIntegrationFutureHome();
        RemoteUserServiceClientLink link = enabledIntegrations.get(IntegrationType.FutureHome.getId());
        fragment.setState(IntegrationType.FutureHome, link);
        getSharedData().getDoForward().run(fragment, false);
        return true;
    }

    protected boolean actionToAmazonAlexaSettings()
    {
        FragIntegrationAlexa fragment = new FragIntegrationAlexa();
        RemoteUserServiceClientLink link = enabledIntegrations.get(IntegrationType.Alexa.getId());
        fragment.setState(IntegrationType.Alexa, link);
        getSharedData().getDoForward().run(fragment, false);
        return true;
    }

    protected boolean actionToRemoteUserAPISettings()
    {
        FragIntegrationRemoteUserAPIList fragment = new FragIntegrationRemoteUserAPIList();
        getSharedData().getDoForward().run(fragment, false);
        return true;
    }

    protected boolean actionToRemoteUserAPISettings(RemoteUserServiceClientLink link)
    {
        FragIntegrationRemoteUserAPI fragment = new FragIntegrationRemoteUserAPI();
        // The third setState argument is false here; its meaning lies in
        // FragIntegrationRemoteUserAPI.
        fragment.setState(IntegrationType.RemoteApi, link, false);
        getSharedData().getDoForward().run(fragment, false);
        return true;
    }

    @Override
    public boolean isShowRootNavigation()
    {
        return true;
    }

    /**
     * id is the key used in enabledIntegrations. name is a string resource, or 0 for types without
     * a row name (FjordKraft, Fortum, Wattle).
     */
    public enum IntegrationType
    {
        RemoteApi(2, R.string.remote_api),

        Homey(15, R.string.homey),
        GoogleHome(16, R.string.google_home),
        FjordKraft(5, 0),
        Tibber(6, R.string.tibber), // Tibber
        FutureHome(9, R.string.future_home), // futurehome
        Fortum(12, 0), // Fortum
        Alexa(14, R.string.alexa),
        Wattle(11, 0); // Wattle

        public long id;
        public long name;
        public static IntegrationType[] allValues;

        IntegrationType(long id, long name)
        {
            this.id = id;
            this.name = name;
        }

        public long getId()
        {
            return id;
        }

        public long getName()
        {
            return name;
        }

        /**
         * Resolves a link's type in three steps. Link type 0 gives null. Link type 5 gives
         * RemoteApi. Otherwise the remote API client id chooses the constant, and several ids can
         * share one: for example, client id 7 gives Tibber, whose id is 6. A missing client id, or
         * one not listed, gives null, and callers skip that link.
         */
        public static IntegrationType getFromClientLink(RemoteUserServiceClientLink link)
        {
            if (link.getType() == 0)
                return null;

            if (link.getType() == 5)
                return RemoteApi;

            if (link.getRemoteAPIClientId() == null)
                return null;

            switch (link.getRemoteAPIClientId().intValue())
            {
                case 15:
                    return Homey;
                case 16:
                    return GoogleHome;
                case 5:
                case 8:
                    return FjordKraft;
                case 6:
                case 7:
                case 10:
                    return Tibber;
                case 9:
                case 13:
                    return FutureHome;
                case 12:
                    return Fortum;
                case 14:
                    return Alexa;
                case 11:
                    return Wattle;
                default:
                    return null;
            }
        }

        /**
         * values() creates a new array on each call, so the first result is cached in the static
         * field and reused.
         */
        private static IntegrationType[] getAllValues()
        {
            if (allValues == null)
                allValues = IntegrationType.values();

            return allValues;
        }

        /**
         * Linear search by id. Returns null when no constant has that id, for example 3.
         */
        @Nullable
        public static IntegrationType getById(long id)
        {
            IntegrationType[] allValues = getAllValues();
            for (IntegrationType value : allValues)
            {
                if (value.getId() == id)
                    return value;
            }
            return null;
        }
    }

    /**
     * Any of these views stays null if item_integration lacks its id. onBindViewHolder checks each
     * one before use.
     */
    static class ViewHolderLink extends RecyclerView.ViewHolder
    {
        View viewLayout;
        ImageView icon;
        TextView textName;

        public ViewHolderLink(View view)
        {
            super(view);
            viewLayout = view.findViewById(R.id.layout_integration);
            icon = view.findViewById(R.id.image_icon);
            textName = view.findViewById(R.id.name);
        }
    }

    class ContentAdapterUserServiceClientLinks extends RecyclerView.Adapter<ViewHolderLink>
    {
        private List<RemoteUserServiceClientLink> items;

        /**
         * The given list is used as-is, and the whole list is redrawn on each call.
         */
        public void setData(final List<RemoteUserServiceClientLink> items)
        {
            this.items = items;
            notifyDataSetChanged();
        }

        @Override
        public int getItemViewType(final int position)
        {
            RemoteUserServiceClientLink item = getItemByPosition(position);
            if (item != null)
                return 0;

            return -1;
        }

        @Override
        public ViewHolderLink onCreateViewHolder(final ViewGroup parent, final int viewType)
        {
            if (viewType == 0)
            {
                Context context = parent.getContext();
                final LayoutInflater inflater = LayoutInflater.from(context);
                View view = inflater.inflate(R.layout.item_integration, parent, false);
                return new ViewHolderLink(view);
            }
            else
            {
                return null;
            }
        }

        @Override
        public void onBindViewHolder(final ViewHolderLink holder, final int position)
        {
            if (holder.getItemViewType() == 0)
            {
                final RemoteUserServiceClientLink item = getItemByPosition(position);
                if (holder.viewLayout != null)
                    holder.viewLayout.setOnClickListener(view -> actionToRemoteUserAPISettings(item));

                // The link's client id is used as the display name and also picks the icon.
                String name = item.getClientId();

                if (holder.textName != null)
                    holder.textName.setText(name);

                if (holder.icon != null)
                {
                    int iconResourceID;
                    // The icon is chosen by a case-insensitive substring of the name: "My Home
                    // Assistant" gets the Home Assistant icon. Names matching neither keyword get
                    // the launcher icon of the app's brand.
                    if (name.toLowerCase().contains("homebridge"))
                        iconResourceID = R.drawable.ic_homebridge;
                    else if (name.toLowerCase().contains("home assistant"))
                        iconResourceID = R.drawable.ic_home_assistant;
                    else
                        iconResourceID = (ProjectUIUtils.isGlamox() ? R.mipmap.ic_launcher_glamox : R.mipmap.ic_launcher_adax);

                    holder.icon.setImageResource(iconResourceID);
                }
            }
        }

        @Override
        public int getItemCount()
        {
            return this.items != null ? this.items.size() : 0;
        }

        /**
         * Returns null outside 0 to getItemCount()-1, including every position while items is
         * unset.
         */
        protected RemoteUserServiceClientLink getItemByPosition(final int position)
        {
            if (position < 0 || position >= getItemCount())
                return null;

            return items.get(position);
        }
    }
}
