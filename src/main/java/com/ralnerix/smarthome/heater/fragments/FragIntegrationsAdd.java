/*
 * Offers a choice of integrations to add and creates a remote API link for the chosen one.
 * setState must supply the links list before a button is tapped, because naming a new link reads
 * it and a successful add appends to it. Each button calls tryRequestAddCredential with its own
 * name prefix. The data manager's reply arrives in afterRequestAddCredential, which opens the new
 * link's detail screen with the after-creation flag set, so backing out from there skips this
 * screen too.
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
import com.ralnerix.smarthome.heater.utils.EntityWrapperUtils;
import com.ralnerix.smarthome.heater.utils.ProjectUIUtils;

import java.util.List;

public class FragIntegrationsAdd extends FragBaseMain {

    /**
     * Held by reference, so an add here changes the list the caller passed in.
     */
    private List<RemoteUserServiceClientLink> links;


    //region VARIOUS
    public void setState(List<RemoteUserServiceClientLink> links) {
        this.links=links;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        // Without shared data the fragment shows an empty layout and no buttons are wired.
        if (null==getSharedData()) return inflater.inflate(R.layout.frag_empty, container, false);


        ViewGroup view = (ViewGroup) inflater.inflate(R.layout.frag_integrations_add, container, false);
        setProgressContentView(view);


        if (ProjectUIUtils.isGlamox()){
            // When ProjectUIUtils.isGlamox() is true, only this icon changes.
            ImageView iconRemoteUserApi=(ImageView)view.findViewById(R.id.remote_user_api_icon);
            if (iconRemoteUserApi!=null){
                iconRemoteUserApi.setImageResource(R.mipmap.ic_launcher_glamox);
            }
        }


        View btnHomeAssistant=view.findViewById(R.id.home_assistant);
        if (btnHomeAssistant!=null){
            // The button's label string is passed as the naming prefix for the new link.
            btnHomeAssistant.setOnClickListener(v -> tryRequestAddCredential(getString(R.string.home_assistant)));

            TextView tx=(TextView)btnHomeAssistant.findViewById(R.id.name);
            // The label joins the integration name with the lowercased community string in
            // parentheses.
            tx.setText(getString(R.string.home_assistant)+" ("+ getString(R.string.community).toLowerCase()+")");
        }


        View btnMyOwnTinkering=view.findViewById(R.id.my_own_tinkering);
        if (btnMyOwnTinkering!=null){
            btnMyOwnTinkering.setOnClickListener(v -> tryRequestAddCredential(getString(R.string.new_service_credential_prefix)));

            TextView tx=(TextView)btnMyOwnTinkering.findViewById(R.id.name);
            tx.setText(getString(R.string.custom_integration));
        }

        return view;
    }


    @Override
    public String getTitle(Context context) {
        return context.getString(R.string.add_integration);
    }


    @Override
    public boolean isShowRootNavigation() {
        return true;
    }
    //endregion VARIOUS


    //region LOCAL UI AND ACTIONS
    protected boolean actionEditCredential(RemoteUserServiceClientLink link) {
        FragIntegrationRemoteUserAPI fragment=new FragIntegrationRemoteUserAPI();
        // The true flag makes a back press on the detail screen step back two fragments, past this
        // one.
        fragment.setState(FragIntegrationsList.IntegrationType.RemoteApi, link, true);
        getSharedData().getDoForward().run(fragment, false);
        return true;
    }
    //endregion LOCAL UI AND ACTIONS


    //region CREATE REMOTE LINK
    private void tryRequestAddCredential(String preName) {
        FragBaseCommon.FragmentSharedData sharedData = getSharedData();
        Context context = getContext();
        // Nothing is sent without shared data and a context, for example after the fragment has
        // detached.
        if (sharedData != null && context != null) {

            String name= EntityWrapperUtils.generateServiceClientLinkName(links, preName);

            getSharedData().getDataManager().remoteUserServiceClientLinkAdd(
                    beforeRequest(true),
                    name,
                    (serviceUserLink, mark, clientErrorHolder)-> afterRequestAddCredential(serviceUserLink, clientErrorHolder, mark)
            );
        }
    }

    protected void afterRequestAddCredential(RemoteUserServiceClientLink userLink, ClientErrorHolder errorHolder, long mark) {

        boolean isShowMessageError = ProjectUIUtils.isError(errorHolder);
        // An error shows a toast. The steps below depend only on whether userLink is null.
        if (isShowMessageError){
            showCommonErrorMessage(R.string.toast_error_creating_credential, "add credentials", errorHolder);
        }

        if (userLink!=null){
            links.add(userLink);
        }

        // Navigation is skipped if the screen is no longer visible, but a returned link has
        // already been added to the list.
        if (!isBecameInvisible()){
            if (userLink!=null){
                actionEditCredential(userLink);
            }
        }

        // The mark from beforeRequest is handed back on every path through this method.
        afterRequest(mark);
    }
    //endregion CREATE REMOTE LINK


}
