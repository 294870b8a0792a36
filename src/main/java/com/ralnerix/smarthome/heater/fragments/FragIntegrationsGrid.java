/*
 * Shows a grid of third-party integration tiles that each open a settings screen, and labels
 * several tiles as active or available based on the user's service client links. onCreateView
 * inflates the layout, wires the click handlers, caches the status text views and then calls
 * refreshUI to paint whatever enabledIntegrations already holds. checkForOutdatedData starts a
 * fetch of the links, and its callback afterGotCredentials rebuilds links and enabledIntegrations
 * and repaints. Each action method looks up the link for its type in enabledIntegrations and hands
 * it to the detail fragment, so it reflects the last completed fetch.
 */
package com.ralnerix.smarthome.heater.fragments;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.ralnerix.smart.heater.com.slabs.service.data.ClientErrorHolder;
import com.ralnerix.smart.heater.com.slabs.service.data.RemoteUserServiceClientLink;
import com.ralnerix.smarthome.heater.activity.R;
import com.ralnerix.smarthome.heater.utils.ProjectUIUtils;

import java.util.ArrayList;
import java.util.Dictionary;
import java.util.Hashtable;
import java.util.List;

public class FragIntegrationsGrid extends FragBaseMain {

    /**
     * Status labels found in onCreateView; any stays null if the layout lacks its id, and
     * refreshUI skips null ones.
     */
    private TextView googleHomeView;
    private TextView homeyView;
    private TextView tibberView;
    private TextView futureHomeView;
    private TextView amazonView;
    private TextView remoteApiView;

    /**
     * Maps an integration type id to the client link found for it, and is read by refreshUI and
     * the action methods. When two links resolve to the same type, the later one in links wins
     * because put overwrites.
     */
    private Dictionary<Long, RemoteUserServiceClientLink> enabledIntegrations = new Hashtable<>();
    /**
     * Last successfully fetched links; kept across failed fetches so the map can be rebuilt from
     * them.
     */
    private List<RemoteUserServiceClientLink> links = new ArrayList<>();
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        FragmentSharedData data = getSharedData();
        // Without shared data nothing can be loaded or navigated, so an empty placeholder layout
        // is returned and no view fields are set.
        if (data == null){
            return inflater.inflate(R.layout.frag_empty, container, false);
        }
        final ViewGroup layout = (ViewGroup) inflater.inflate(R.layout.frag_integrations_grid, container, false);
        setProgressContentView(layout);
        // Every tile is wired the same way with visible true; a missing id is ignored by
        // enableIntegration.
        enableIntegration(layout, R.id.google_home_layout, v -> actionToGoogleHomeSettings(), true);
        enableIntegration(layout, R.id.homey_layout, v -> actionToHomeySettings(), true);
        enableIntegration(layout, R.id.tibber_layout, v -> actionToTibberSettings(), true);
        enableIntegration(layout, R.id.future_home_layout, v -> actionToFutureHomeSettings(), true);
        enableIntegration(layout, R.id.remote_api_layout, v -> actionToRemoteUserAPISettings(), true);
        enableIntegration(layout, R.id.amazon_alexa_layout, v -> actionToAmazonAlexaSettings(), true);

        googleHomeView = layout.findViewById(R.id.google_home_enable_text);
        homeyView = layout.findViewById(R.id.homey_enable_text);
        tibberView = layout.findViewById(R.id.tibber_enable_text);
        futureHomeView = layout.findViewById(R.id.future_home_enable_text);
        amazonView = layout.findViewById(R.id.amazon_alexa_enable_text);
        remoteApiView = layout.findViewById(R.id.remote_api_enable_text);
        // Branded builds swap the remote API tile icon; the null check keeps layouts without that
        // icon working.
        if (ProjectUIUtils.isGlamox()){
                ImageView iconView = layout.findViewById(R.id.remote_user_api_icon);
                if (iconView != null){
                    iconView.setImageResource(R.mipmap.ic_launcher_glamox);
                }
        }

        // Paints from the current map, so a recreated view shows the previous fetch result before
        // a new one arrives.
        refreshUI();
        return layout;
    }

    /**
     * visible false yields INVISIBLE rather than GONE, so the tile keeps its grid cell.
     */
    private void enableIntegration(ViewGroup layout, int id, View.OnClickListener onClickListener, boolean visible) {
        View view = layout.findViewById(id);
        if (view != null) {
            view.setOnClickListener(onClickListener);
            view.setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
        }
    }
    /**
     * Third-party integration types with their ids and name resources.
     */
    public enum IntegrationType{
        /**
         * Each constant pairs a numeric id with a string resource; a name of 0 means the type has
         * no string resource.
         */
        RemoteApi(2, R.string.remote_api),
        Homey(15, R.string.homey),
        GoogleHome(16, R.string.google_home),
        FjordKraft(5, 0),
        Tibber(6, R.string.tibber),
        FutureHome(9, R.string.future_home),
        Fortum(12, 0),
        Alexa(14, R.string.alexa),
        Wattle(11, 0)
        ;

        public long id;

        public long getId() {
            return id;
        }
        /**
         * Returns the int resource id that the constructor widened to long, or 0 for types without
         * one.
         */
        public long getName() {
            return name;
        }

        public long name;

        IntegrationType(long value, int nameId) {
            this.id = value;
            this.name = nameId;
        }

        /**
         * Maps a link to a FragIntegrationsList.IntegrationType: link type 0 gives null, link type
         * 5 gives RemoteApi whatever its client id, and otherwise the remote API client id picks
         * the type. Several ids share a type, e.g. 6, 7 and 10 all give Tibber and 9 and 13 give
         * FutureHome; ids outside 5 to 16 give null.
         */
        public static FragIntegrationsList.IntegrationType getFromClientLink(RemoteUserServiceClientLink item){
            if (item.getType() == 0){
                return null;
            }
            if (item.getType() == 5){
                return FragIntegrationsList.IntegrationType.RemoteApi;
            }
            // Checked before intValue so a link without a client id returns null instead of
            // failing on unboxing.
            if (item.getRemoteAPIClientId() == null){
                return null;
            }
            switch(item.getRemoteAPIClientId().intValue()){
                case 5:
                    return FragIntegrationsList.IntegrationType.FjordKraft;
                case 6:
                    return FragIntegrationsList.IntegrationType.Tibber;
                case 7:
                    return FragIntegrationsList.IntegrationType.Tibber;
                case 8:
                    return FragIntegrationsList.IntegrationType.FjordKraft;
                case 9:
                    return FragIntegrationsList.IntegrationType.FutureHome;
                case 10:
                    return FragIntegrationsList.IntegrationType.Tibber;
                case 11:
                    return FragIntegrationsList.IntegrationType.Wattle;
                case 12:
                    return FragIntegrationsList.IntegrationType.Fortum;
                case 13:
                    return FragIntegrationsList.IntegrationType.FutureHome;
                case 14:
                    return FragIntegrationsList.IntegrationType.Alexa;
                case 15:
                    return FragIntegrationsList.IntegrationType.Homey;
                case 16:
                    return FragIntegrationsList.IntegrationType.GoogleHome;

            }

            return null;
        }

        /**
         * Filled on first use because values() returns a new array on every call.
         */
        public static FragIntegrationsList.IntegrationType[] allValues;
        private static FragIntegrationsList.IntegrationType[] getAllValues(){
            if (allValues == null){
                allValues = FragIntegrationsList.IntegrationType.values();
            }
            return allValues;
        }
        /**
         * Linear search over the cached values; returns the first with a matching id, or null when
         * none matches.
         */
        public static FragIntegrationsList.IntegrationType getById(long id) {
            for (FragIntegrationsList.IntegrationType type : getAllValues()) {
                if (type.getId() == id) {
                    return type;
                }
            }
            return null;
        }
    }





    @Override
    public String getTitle(Context context) {
        return context.getString(R.string.third_party_integrations);
    }

    @Override
    public void checkForOutdatedData(boolean force, boolean reconnected) {
        super.checkForOutdatedData(force, reconnected);
        // Every outdated-data check, forced or not, also re-fetches the links.
        tryRequestCredentials();
    }

    private void tryRequestCredentials() {
        FragmentSharedData sharedData = getSharedData();
        Context context = this.getContext();
        // Returns early when detached from shared data or context, so no request is issued and the
        // view keeps its current state.
        if (sharedData == null){
            return;
        }
        if (context == null){
            return;
        }
        // The handle from beforeRequest travels through the callback and is given to afterRequest
        // in afterGotCredentials.
        getSharedData().getDataManager().getUserServiceClientLinks(1, beforeRequest(true),
                (userLinks, callbackHandle, clientError) -> afterGotCredentials(userLinks, clientError, callbackHandle));
    }

    protected void afterGotCredentials(List<RemoteUserServiceClientLink> userLinks, ClientErrorHolder clientError, long callbackHandle) {
        // An error is logged and treated like a null result, so links keeps the previous list.
        if (ProjectUIUtils.isError(clientError)){
            ProjectUIUtils.logCommonError("get credentials", clientError);
            userLinks = null;
        }
        // A fresh map is made only on success; on failure the old map stays and the old links are
        // put into it again, leaving its contents as they were.
        if (userLinks != null) {
            links.clear();
            links.addAll(userLinks);
            enabledIntegrations = new Hashtable<>();
        }
        for(RemoteUserServiceClientLink item : links){
            FragIntegrationsList.IntegrationType type = FragIntegrationsList.IntegrationType.getFromClientLink(item);
            if (type != null){
                enabledIntegrations.put(type.id, item);
            }
        }
        // The labels are updated first, then afterRequest receives the handle obtained in
        // tryRequestCredentials.
        refreshUI();
        afterRequest(callbackHandle);
    }

    /**
     * Each label shows the active text when enabledIntegrations holds a link under that type's id
     * and the available text otherwise; views still null, as before onCreateView, are skipped.
     */
    private void refreshUI() {
        if (googleHomeView != null){
            googleHomeView.setText(enabledIntegrations.get(FragIntegrationsList.IntegrationType.GoogleHome.getId()) != null ? R.string.google_home_active : R.string.google_home_available);
        }
        if (homeyView != null){
            homeyView.setText(enabledIntegrations.get(FragIntegrationsList.IntegrationType.Homey.getId()) != null ? R.string.google_home_active : R.string.google_home_available);
        }
        if (tibberView != null){
            tibberView.setText(enabledIntegrations.get(FragIntegrationsList.IntegrationType.Tibber.getId()) != null ? R.string.google_home_active : R.string.google_home_available);
        }
        if (futureHomeView != null){
            futureHomeView.setText(enabledIntegrations.get(FragIntegrationsList.IntegrationType.FutureHome.getId()) != null ? R.string.google_home_active : R.string.google_home_available);
        }
        if (amazonView != null){
            amazonView.setText(enabledIntegrations.get(FragIntegrationsList.IntegrationType.Alexa.getId()) != null ? R.string.google_home_active : R.string.google_home_available);
        }
    }

    /**
     * When no link of this type was found, the null link is passed to setState unchanged.
     */
    protected boolean actionToGoogleHomeSettings() {
        FragIntegrationGoogleHome frag = new FragIntegrationGoogleHome();
        RemoteUserServiceClientLink link = enabledIntegrations.get(FragIntegrationsList.IntegrationType.GoogleHome.getId());
        frag.setState(FragIntegrationsList.IntegrationType.GoogleHome, link);
        getSharedData().getDoForward().run(frag, false);
        return true;
    }

    protected boolean actionToHomeySettings() {
        FragIntegrationHomey frag = new FragIntegrationHomey();
        RemoteUserServiceClientLink link = enabledIntegrations.get(FragIntegrationsList.IntegrationType.Homey.getId());
        frag.setState(FragIntegrationsList.IntegrationType.Homey, link);
        getSharedData().getDoForward().run(frag, false);
        return true;
    }

    protected boolean actionToTibberSettings() {
        FragIntegrationTibber frag = new FragIntegrationTibber();
        RemoteUserServiceClientLink link = enabledIntegrations.get(FragIntegrationsList.IntegrationType.Tibber.getId());
        frag.setState(FragIntegrationsList.IntegrationType.Tibber, link);
        getSharedData().getDoForward().run(frag, false);
        return true;
    }

    protected boolean actionToFutureHomeSettings() {
        FragIntegrationFutureHome frag = new FragIntegrationFutureHome();
        RemoteUserServiceClientLink link = enabledIntegrations.get(FragIntegrationsList.IntegrationType.FutureHome.getId());
        frag.setState(FragIntegrationsList.IntegrationType.FutureHome, link);
        getSharedData().getDoForward().run(frag, false);
        return true;
    }

    protected boolean actionToAmazonAlexaSettings() {
        FragIntegrationAlexa frag = new FragIntegrationAlexa();
        RemoteUserServiceClientLink link = enabledIntegrations.get(FragIntegrationsList.IntegrationType.Alexa.getId());
        frag.setState(FragIntegrationsList.IntegrationType.Alexa, link);
        getSharedData().getDoForward().run(frag, false);
        return true;
    }

    /**
     * Unlike the other actions, this opens the list fragment without giving it any state from
     * enabledIntegrations.
     */
    protected boolean actionToRemoteUserAPISettings() {
        FragIntegrationRemoteUserAPIList frag = new FragIntegrationRemoteUserAPIList();
        getSharedData().getDoForward().run(frag, false);
        return true;
    }

    @Override
    public boolean isShowRootNavigation() {
        return true;
    }
}
