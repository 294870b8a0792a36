/*
 * Lists the user's remote API links in a RecyclerView and lets the user add one or open one for
 * editing. onCreateView creates a fresh links list and gives that same list to the adapter.
 * afterGotCredentials clears and refills it in place, and refreshUI(true) redraws the rows.
 * checkForOutdatedData starts the fetch while the screen is visible. Both the fetch and the add
 * wrap the data manager call in beforeRequest and a matching afterRequest with the returned mark.
 * Tapping a row, or a successful add while visible, opens the edit fragment for that link with the
 * shared list.
 */
package com.ralnerix.smarthome.heater.fragments;

import android.content.Context;
import android.os.Bundle;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.SimpleItemAnimator;

import com.ralnerix.smart.heater.com.slabs.service.data.ClientErrorHolder;
import com.ralnerix.smart.heater.com.slabs.service.data.RemoteUserServiceClientLink;
import com.ralnerix.smarthome.heater.activity.R;
import com.ralnerix.smarthome.heater.utils.EntityWrapperUtils;
import com.ralnerix.smarthome.heater.utils.ProjectUIUtils;

import java.util.ArrayList;
import java.util.List;

public class FragIntegrationRemoteUserAPIList extends FragBaseMain {

    /**
     * Optional view in the layout. Its text is rebranded only when ProjectUIUtils.isGlamox() is
     * true.
     */
    protected TextView communityDisclaimer;
    private RecyclerView recyclerView;
    private ContentAdapterUserServiceClientLinks listAdapter;
    /**
     * Held by reference by the adapter and the edit fragment, so changes made here are seen by
     * both.
     */
    private List<RemoteUserServiceClientLink> links;

    //region VARIOUS
    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        // Without shared data the fragment shows an empty layout, and none of the fields below are
        // set up.
        if (null==getSharedData()) return inflater.inflate(R.layout.frag_empty, container, false);

        links=new ArrayList<>();

        ViewGroup view = (ViewGroup) inflater.inflate(R.layout.frag_integration_remote_user_api_list, container, false);

        setProgressContentView(view);

        communityDisclaimer = view.findViewById(R.id.community_disclaimer);
        if (communityDisclaimer != null) {
            if (ProjectUIUtils.isGlamox()) {
                // The (?i) flag makes the replacement case-insensitive, so every spelling of the
                // one brand name in the disclaimer becomes the other.
                String disclaimerText = getString(R.string.community_integrations_disclaimer).replaceAll("(?i)Adax", "Glamox");
                communityDisclaimer.setText(disclaimerText);
            }
        }

        recyclerView = view.findViewById(R.id.recycler_view);
        if (recyclerView != null) {

            Context context = container.getContext();
            LinearLayoutManager lm = new LinearLayoutManager(context);
            recyclerView.setLayoutManager(lm);
            RecyclerView.ItemAnimator itemAnimator = recyclerView.getItemAnimator();
            // Turning off change animations lets notifyDataSetChanged redraw rows without the
            // default cross-fade.
            if (itemAnimator instanceof SimpleItemAnimator) {
                ((SimpleItemAnimator) itemAnimator).setSupportsChangeAnimations(false);
            }
            listAdapter = new ContentAdapterUserServiceClientLinks();
            // The adapter stores this list itself, not a copy, so a later clear or addAll on links
            // changes what it shows.
            listAdapter.setData(links);
            recyclerView.setAdapter(listAdapter);
        }

        View buttonAdd = view.findViewById(R.id.button_add);
        if (buttonAdd!=null){
            buttonAdd.setOnClickListener(v -> actionAddCredential());
        }

        TextView textMessageAPILine = view.findViewById(R.id.text_message_api_link);
        // LinkMovementMethod makes any link spans in the string resource tappable.
        textMessageAPILine.setMovementMethod(LinkMovementMethod.getInstance());


        // With false this does nothing. Rows appear only after checkForOutdatedData fetches data
        // and refreshUI(true) rebinds.
        refreshUI(false);

        if (ProjectUIUtils.isGlamox()){
            textMessageAPILine.setText(getString(R.string.remote_api_description_link_glamox));
        }

        return view;
    }


    @Override
    public void onDestroyView() {
        // After the view is gone, refreshUI's null check on listAdapter turns a late response into
        // a no-op for the UI.
        recyclerView = null;
        listAdapter = null;
        super.onDestroyView();
    }


    @Override
    public String getTitle(Context context) {
        return context.getString(R.string.remote_user_api);
    }

    @Override
    public void checkForOutdatedData(boolean force, boolean reconnected) {
        super.checkForOutdatedData(force, reconnected);
        // The base call always runs; the request is sent only while the screen is still visible.
        if (!isBecameInvisible()){
            tryRequestCredentials();
        }
    }
    //endregion VARIOUS


    //region LOCAL UI AND ACTIONS
    private void refreshUI(boolean forceUpdate) {

        // Rebinding the same list triggers notifyDataSetChanged, which is how new contents reach
        // the screen.
        if (forceUpdate){
            if (listAdapter!=null){
                listAdapter.setData(links);
            }
        }

    }

    protected void actionAddCredential() {
        tryRequestAddCredential();
    }

    protected boolean actionEditCredential(RemoteUserServiceClientLink link) {
        FragRemoteUserApiLinkEdit fragment=new FragRemoteUserApiLinkEdit();
        // The edit fragment gets the shared links list and a delegate with no overridden methods.
        fragment.setState(links, link, new FragRemoteUserApiLinkEdit.IDelegate() {
        });
        getSharedData().getDoForward().run(fragment, false);
        return true;
    }
    //endregion LOCAL UI AND ACTIONS


    //region LINKS
    private void tryRequestCredentials() {
        FragBaseCommon.FragmentSharedData sharedData = getSharedData();
        Context context = getContext();
        if (sharedData != null && context != null) {
            // The callback is remapped to afterGotCredentials, with the error holder placed before
            // the mark.
            getSharedData().getDataManager().getUserServiceClientLinks(
                    2,
                    beforeRequest(true),
                    (serviceUserLinks, mark, clientErrorHolder)-> afterGotCredentials(serviceUserLinks, clientErrorHolder, mark)
            );
        }
    }

    protected void afterGotCredentials(List<RemoteUserServiceClientLink> userLinks, ClientErrorHolder errorHolder, long mark) {

        // On error the failure is only logged. userLinks is nulled so the replace step below is
        // skipped and the current rows stay.
        boolean isShowMessageError = ProjectUIUtils.isError(errorHolder);
        if (isShowMessageError){
            ProjectUIUtils.logCommonError("get credentials", errorHolder);
            userLinks=null;
        }

        // A successful reply replaces the whole list in place, keeping the adapter's reference
        // valid. For example, 3 old links and 2 returned give 2 rows.
        if (userLinks!=null){
            links.clear();
            links.addAll(userLinks);
        }

        refreshUI(true);
        // On every path through this method, the mark from beforeRequest is handed back here.
        afterRequest(mark);
    }

    private void tryRequestAddCredential() {
        FragBaseCommon.FragmentSharedData sharedData = getSharedData();
        Context context = getContext();
        if (sharedData != null && context != null) {

            String name=EntityWrapperUtils.generateServiceClientLinkName(links, getString(R.string.new_service_credential_prefix));

            getSharedData().getDataManager().remoteUserServiceClientLinkAdd(
                    beforeRequest(true),
                    name,
                    (serviceUserLink, mark, clientErrorHolder)-> afterRequestAddCredential(serviceUserLink, clientErrorHolder, mark)
            );
        }
    }

    protected void afterRequestAddCredential(RemoteUserServiceClientLink userLink, ClientErrorHolder errorHolder, long mark) {

        boolean isShowMessageError = ProjectUIUtils.isError(errorHolder);
        if (isShowMessageError){
            // On error any returned link is dropped and a toast is shown, so nothing is added or
            // opened.
            userLink=null;
            showCommonErrorMessage(R.string.toast_error_creating_credential, "add credentials", errorHolder);
        }

        if (userLink!=null){
            links.add(userLink);
        }

        // If the screen went invisible meanwhile, a new link is still added to the list, but the
        // list is not redrawn and the edit screen is not opened.
        if (!isBecameInvisible()){
            refreshUI(true);
            if (userLink!=null){
                // A newly created link opens its edit screen right away.
                actionEditCredential(userLink);
            }
        }

        afterRequest(mark);
    }

    //endregion LINKS


    //region RECYCLER VIEW
    static class ViewHolderLink extends RecyclerView.ViewHolder {

        View viewLayout;
        TextView textName;

        /**
         * Either view may be missing from the row layout, so binding checks both for null.
         */
        public ViewHolderLink(View itemView) {
            super(itemView);
            viewLayout = itemView.findViewById(R.id.layout_link);
            textName = itemView.findViewById(R.id.text_name);
        }
    }

    class ContentAdapterUserServiceClientLinks extends RecyclerView.Adapter<ViewHolderLink> {

        /**
         * The same list instance as the fragment's links, supplied through setData.
         */
        private List<RemoteUserServiceClientLink> items;

        public void setData(List<RemoteUserServiceClientLink> items) {
            this.items=items;
            notifyDataSetChanged();
        }


        @Override
        public int getItemViewType(int position) {
            // Positions that have an item get type 0 and out-of-range positions get -1. Only type
            // 0 is inflated and bound.
            if (getItemByPosition(position)!=null) {
                return 0;
            }else{
                return -1;
            }
        }

        @Override
        public ViewHolderLink onCreateViewHolder(ViewGroup parent, int viewType) {
            ViewHolderLink viewHolder=null;
            if (viewType==0) {
                LayoutInflater inflater = LayoutInflater.from(parent.getContext());
                View view = inflater.inflate(R.layout.item_remote_user_api_link, parent, false);
                viewHolder = new ViewHolderLink(view);
            }
            return viewHolder;
        }

        @Override
        public void onBindViewHolder(ViewHolderLink vh, int position) {
            if (vh.getItemViewType()==0) {
                RemoteUserServiceClientLink link = getItemByPosition(position);

                if (vh.viewLayout!=null){
                    // The listener captures this position's link, so a recycled row gets a fresh
                    // listener on every bind.
                    vh.viewLayout.setOnClickListener(v -> actionEditCredential(link));
                }

                if (vh.textName!=null){
                    vh.textName.setText(link.getClientId());
                }

            }
        }


        @Override
        public int getItemCount() {
            // A null list counts as empty.
            if (items == null) return 0;
            return items.size();
        }


        protected RemoteUserServiceClientLink getItemByPosition(int position) {
            // Out-of-range positions return null instead of throwing. For example, with 2 items,
            // position 2 or -1 gives null.
            if (position < 0 || position >= getItemCount()) return null;
            return items.get(position);
        }

    }
    //endregion RECYCLER VIEW


}
