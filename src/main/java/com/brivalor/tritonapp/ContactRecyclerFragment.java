/*
 * Lists a station's contact links followed by an optional support-email entry, and sends a
 * prefilled support email when that entry is tapped. requestItemsUpdate reads "ContactLinks" from
 * the station and "SupportEmail" from the app config, then builds a mailto link bundle and keeps
 * it in mSupportLinkBundle. onItemClick compares the clicked bundle by identity with that field to
 * choose between sendSupportEmail and launchLink. The email intent fills placeholders in string
 * resources with app, device and OS details.
 */
package com.brivalor.tritonapp;

import android.content.Intent;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;

import com.brivalor.tritonapp.app.ApplicationUtil;
import com.brivalor.tritonapp.app.MainActivity;
import com.brivalor.tritonapp.viewholder.ViewHolder;

import java.util.ArrayList;

public abstract class ContactRecyclerFragment extends LinkRecyclerFragment {
    /**
     * Kept so onItemClick can recognize the support row by instance; a contact link with the same
     * URL is still launched as an ordinary link.
     */
    private Bundle mSupportLinkBundle;


    public abstract int getSupportEmailLabelId();


    @Override
    public void requestItemsUpdate() {
        final Bundle station = ((MainActivity) getActivity()).getStation();
        final Bundle appConfig = ((MainActivity) getActivity()).getAppConfig();
        final ArrayList<Bundle> contactItems = station.getParcelableArrayList("ContactLinks");

        // Prepare the support item
        final String supportEmailLabel = getResources().getString(getSupportEmailLabelId());
        final String supportEmail = appConfig.getString("SupportEmail");

        // The support entry needs both a non-empty label resource and an email in the config; its
        // Id and Url both become "mailto:" followed by the email.
        if (!TextUtils.isEmpty(supportEmailLabel) && !TextUtils.isEmpty(supportEmail)) {
            final String mailToLink = "mailto:" + supportEmail;

            mSupportLinkBundle = new Bundle();
            mSupportLinkBundle.putString("Id", mailToLink);
            mSupportLinkBundle.putString("Label", supportEmailLabel);
            mSupportLinkBundle.putString("Url", mailToLink);
        }

        // Update items
        final ArrayList<Bundle> combinedItems = new ArrayList<>();

        if (contactItems != null)
            combinedItems.addAll(contactItems);

        // Appended after the contact links, so it shows as the last row.
        if (mSupportLinkBundle != null)
            combinedItems.add(mSupportLinkBundle);

        setItems(combinedItems);
    }


    /*
     * Tells whether the station has contact links or the app has a support email to show.
     */
    @Override
    public boolean shouldBeDisplayed(Bundle appConfig, Bundle station,
                                     Bundle declarationBundle) {
        
        // The support-email check sits inside the station check, so without a station nothing is
        // displayed even when the app config has an email; declarationBundle is not consulted.
        if (station != null) {

            // There are some contact links
            final ArrayList<Bundle> contactLinks = station.getParcelableArrayList("ContactLinks");
            if (contactLinks != null && !contactLinks.isEmpty())
                return true;

            // There is a support email
            final String supportEmail = appConfig.getString("SupportEmail");
            if (!TextUtils.isEmpty(supportEmail))
                return true;
        }
        
        return false;
    }


    @Override
    public void onItemClick(ViewHolder viewHolder) {
        final Bundle linkBundle = viewHolder.getBundle();
        final boolean isSupportItem = (linkBundle == mSupportLinkBundle);

        // Email intent
        if (isSupportItem)
            sendSupportEmail();

            // Open URL
        else
            launchLink(linkBundle);
    }


    protected void sendSupportEmail() {
        final Bundle linkBundle = mSupportLinkBundle;
        final String emailAddr = linkBundle.getString("Url");

        // A Url that does not start with "mailto" falls back to launchLink.
        if (emailAddr != null && emailAddr.startsWith("mailto")) {
            final Resources resources = getResources();
            final String appName = ApplicationUtil.getName(getActivity());
            final String appVerName = ApplicationUtil.getVersionName(getActivity());
            final String deviceName = Build.MANUFACTURER + " " + Build.MODEL;
            final String osVerName = Build.VERSION.RELEASE;

            // The app name is passed as a format argument, and the same placeholders are then
            // replaced in both texts, so either templating style in the resources works.
            final String subjectTmpl = resources.getString(R.string.tritonApp_contacts_support_subject, appName);
            final String messageTmpl = resources.getString(R.string.tritonApp_contacts_support_message_html);
            String message = messageTmpl.replace("[APP_NAME]", appName);
            message = message.replace("[APP_VERSION]", appVerName);
            message = message.replace("[DEVICE_MODEL]", deviceName);
            message = message.replace("[OS_NAME]", "Android");
            message = message.replace("[OS_VERSION]", osVerName);
            String subject = subjectTmpl.replace("[APP_NAME]", appName);
            subject = subject.replace("[APP_VERSION]", appVerName);
            subject = subject.replace("[DEVICE_MODEL]", deviceName);
            subject = subject.replace("[OS_NAME]", "Android");
            subject = subject.replace("[OS_VERSION]", osVerName);

            // ACTION_SENDTO with the mailto URI addresses the intent to the support email.
            final Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse(emailAddr));
            intent.putExtra(Intent.EXTRA_SUBJECT, subject);
            // The message resource is HTML, so it is converted with Html.fromHtml before being put
            // in the extra.
            intent.putExtra(Intent.EXTRA_TEXT, Html.fromHtml(message));
            startActivity(intent);
        } else {
            launchLink(linkBundle);
        }
    }
}
