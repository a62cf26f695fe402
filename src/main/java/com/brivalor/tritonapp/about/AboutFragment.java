package com.brivalor.tritonapp.about;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Bundle;
import android.os.IBinder;
import android.os.SystemClock;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.nielsen.app.sdk.AppSdk;
import com.brivalor.tritonapp.R;
import com.brivalor.tritonapp.app.ApplicationUtil;
import com.brivalor.tritonapp.app.FragmentUtil;
import com.brivalor.tritonapp.app.MainActivity;
import com.brivalor.tritonapp.tracking.NielsenOptOutActivity;
import com.brivalor.tritonapp.tracking.NielsenTracker;
import com.brivalor.tritonapp.tracking.TrackingService;
import com.brivalor.util.Log;

import java.util.ArrayList;
import java.util.Calendar;

public abstract class AboutFragment extends Fragment {
    /**
     * Six version clicks within MAXIMUM_CLICKS_TIME_INTERVAL milliseconds open the screenshots
     * dialog, and NIELSEN_OPT_OUT_REQUEST_CODE matches the opt-out result in onActivityResult.
     */
    private static final int APPVERSION_VIEW_CLICK_COUNT = 6;
    private static final long MAXIMUM_CLICKS_TIME_INTERVAL = 5000;
    private static final int NIELSEN_OPT_OUT_REQUEST_CODE = 465;
    private static final String TAG = "AboutFragment";
    private long mAppVersionFirstClickTime;
    private int mAppVersionClickCount;
    private ArrayList<Bundle> mLicences;
    private View mNielsenButton;
    private TrackingService mTrackingService;
    private boolean mTrackingServiceBound;
    /**
     * The service is kept only while the Nielsen button exists, so a connection that arrives after
     * the view is destroyed is ignored.
     */
    private final ServiceConnection mTrackingServiceConnection = new ServiceConnection() {
        public void onServiceConnected(ComponentName componentName, IBinder service) {
            if (AboutFragment.this.mNielsenButton != null) {
                AboutFragment.this.mTrackingService = ((TrackingService.TrackingServiceBinder) service).getService();
                AboutFragment.this.mTrackingServiceBound = true;
                AboutFragment.this.mNielsenButton.setVisibility(AboutFragment.this.getNielsenSdk() == null ? View.GONE : View.VISIBLE);
            }
        }

        public void onServiceDisconnected(ComponentName componentName) {
            AboutFragment.this.mTrackingServiceBound = false;
            AboutFragment.this.mTrackingService = null;
        }
    };

    /**
     * Returning null or an empty list hides the open-source licenses button.
     */
    protected abstract ArrayList<Bundle> createLicenses();

    public void onViewCreated(View view, Bundle savedInstanceState) {
        Resources res = getResources();
        View shareAppButton = view.findViewById(R.id.tritonApp_about_button_shareApp);
        if (shareAppButton != null) {
            shareAppButton.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    AboutFragment.this.onShareAppClick();
                }
            });
        }
        View rateAppView = view.findViewById(R.id.tritonApp_about_button_rateApp);
        if (rateAppView != null) {
            rateAppView.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    AboutFragment.this.onRateAppClick();
                }
            });
        }
        TextView appVersionTextView = view.findViewById(R.id.tritonApp_about_textView_appVersion);
        if (appVersionTextView != null) {
            // A click count of zero makes the next click record a new start time.
            this.mAppVersionFirstClickTime = Long.MIN_VALUE;
            appVersionTextView.setText(res.getString(R.string.tritonApp_about_appVersion) + " " + ApplicationUtil.getVersionName(view.getContext()));
            appVersionTextView.setClickable(true);
            appVersionTextView.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    AboutFragment.this.onAppVersionClick();
                }
            });
        }
        View privacyPolicyButton = view.findViewById(R.id.tritonApp_about_button_privacyPolicy);
        if (privacyPolicyButton != null) {
            privacyPolicyButton.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    AboutFragment.this.onPrivacyPolicyClick();
                }
            });
        }
        View licensesView = view.findViewById(R.id.tritonApp_about_button_openSourceLicenses);
        if (licensesView != null) {
            // The licenses are built once per view and kept so the click handler can pass them to
            // the dialog.
            this.mLicences = createLicenses();
            if (this.mLicences == null || this.mLicences.isEmpty()) {
                licensesView.setVisibility(View.GONE);
            } else {
                licensesView.setVisibility(View.VISIBLE);
                licensesView.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        AboutFragment.this.onOpenSourceLicensesClick();
                    }
                });
            }
        }
        initNielsenButton(view);
        String year = String.valueOf(Calendar.getInstance().get(Calendar.YEAR));
        TextView copyrightView = view.findViewById(R.id.tritonApp_about_textView_copyright);
        if (copyrightView != null) {
            copyrightView.setText("\u00a9 " + year + " " + res.getString(R.string.tritonApp_about_copyrightBrivaLor));
            copyrightView.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    AboutFragment.this.onTritonCopyrightClick();
                }
            });
        }
        Bundle station = ((MainActivity) getActivity()).getStation();
        View npeCopyrightViewGroup = view.findViewById(R.id.tritonApp_about_viewGroup_npeCopyright);
        if (npeCopyrightViewGroup != null && station != null) {
            boolean hasNpe = station.getBoolean("HasNpe", false);
            npeCopyrightViewGroup.setVisibility(hasNpe ? View.VISIBLE : View.GONE);
            if (hasNpe) {
                int logoResId;
                String copyrightText = res.getString(R.string.tritonApp_about_lastfm_copyright);
                logoResId = R.drawable.tritonapp_about_lastfm;

                TextView npeCopyrightView = view.findViewById(R.id.tritonApp_about_textView_npeCopyright);
                if (npeCopyrightView != null) {
                    npeCopyrightView.setText(copyrightText.replace("[CURRENT YEAR]", year));
                }
                ImageView npeCopyrightImageView = view.findViewById(R.id.tritonApp_about_imageView_npeCopyright);
                if (npeCopyrightImageView != null) {
                    npeCopyrightImageView.setImageResource(logoResId);
                }
            }
        }
    }

    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Binding waits until the activity exists, because initNielsen needs it as the Context and
        // as the owner of the binding.
        initNielsen();
    }

    public void onDestroyView() {
        // The service is unbound before the view goes away, so the connection never updates a
        // button that has been released.
        releaseNielsen();
        super.onDestroyView();
    }

    protected void onOpenSourceLicensesClick() {
        Bundle args = new Bundle();
        args.putString("Class", LicenseRecyclerFragment.class.getName());
        args.putInt("Label", R.string.tritonApp_about_openSourceLicenses);
        // The "items" key is the same one RecyclerFragment reads as ARG_ITEMS, and "Class" names
        // LicenseRecyclerFragment as the widget to show.
        args.putParcelableArrayList("items", this.mLicences);
        FragmentUtil.showWidgetInDialog(this, args);
        MainActivity mainActivity = (MainActivity) getActivity();
        if (mainActivity != null) {
            mainActivity.sendScreenView("Open Source Licences");
        }
    }

    protected void onTritonCopyrightClick() {
        launchUrl("http://www.streamvendor.example");
        MainActivity mainActivity = (MainActivity) getActivity();
        if (mainActivity != null) {
            mainActivity.sendOnButtonClicked("Button Clicked", "Copyright", "Launch");
        }
    }

    protected void onPrivacyPolicyClick() {
        try {
            // show can throw IllegalStateException, for example after state has been saved; the
            // exception is logged, and the screen view is still tracked.
            new PrivacyPolicyDialog().show(getFragmentManager(), "PrivacyPolicy");
        } catch (IllegalStateException ex) {
            Log.w(TAG, ex, new Object[0]);
        }
        MainActivity mainActivity = (MainActivity) getActivity();
        if (mainActivity != null) {
            mainActivity.sendScreenView("Privacy Policy");
        }
    }

    /**
     * Empty by default; subclasses add sharing.
     */
    protected void onShareAppClick() {
    }

    protected void onRateAppClick() {
        // A null store URL is ignored by launchUrl, but the click is still tracked.
        launchUrl(ApplicationUtil.getGooglePlayAppUrl(getActivity()));
        MainActivity mainActivity = (MainActivity) getActivity();
        if (mainActivity != null) {
            mainActivity.sendOnButtonClicked("Button Clicked", "Application", "Rate");
        }
    }

    /**
     * A null URL does nothing. Otherwise a VIEW intent opens the URL, which needs the fragment to
     * be attached.
     */
    protected void launchUrl(String url) {
        if (url != null) {
            Intent intent = new Intent("android.intent.action.VIEW");
            intent.setData(Uri.parse(url));
            getActivity().startActivity(intent);
        }
    }

    /**
     * Worked example: the first click records its uptime, and if the sixth click comes 4000 ms
     * later the count resets and the dialog opens. Any click more than 5000 ms after the first
     * resets the count.
     */
    private void onAppVersionClick() {
        if (this.mAppVersionClickCount == 0) {
            this.mAppVersionFirstClickTime = SystemClock.uptimeMillis();
        }
        this.mAppVersionClickCount++;
        if (this.mAppVersionClickCount == APPVERSION_VIEW_CLICK_COUNT) {
            if (SystemClock.uptimeMillis() - this.mAppVersionFirstClickTime > MAXIMUM_CLICKS_TIME_INTERVAL) {
                return;
            }
            this.mAppVersionClickCount = 0;
            showTakeScreenshotsDialog();
        }
        if (SystemClock.uptimeMillis() - this.mAppVersionFirstClickTime > MAXIMUM_CLICKS_TIME_INTERVAL) {
            this.mAppVersionClickCount = 0;
        }
    }

    private void showTakeScreenshotsDialog() {
        final Activity activity = getActivity();
        // The screenshots intent targets the launcher activity with a custom action.
        // FLAG_ACTIVITY_NEW_TASK is set on it in the OK handler.
        final String mainActivityClass = ApplicationUtil.getLauncherActivityInfo(activity).name;
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setCancelable(true);
        builder.setTitle(activity.getApplicationInfo().labelRes);
        builder.setMessage(R.string.tritonApp_about_screenshots_message);
        builder.setPositiveButton(R.string.tritonApp_common_ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                Intent intent = new Intent("com.brivalor.action.ACTION_TAKE_SCREENSHOTS");
                intent.setClassName(activity, mainActivityClass);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                activity.startActivity(intent);
            }
        });
        builder.setNegativeButton(R.string.tritonApp_common_cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                dialog.dismiss();
            }
        });
        builder.create().show();
    }

    private void initNielsenButton(View fragmentView) {
        this.mNielsenButton = fragmentView.findViewById(R.id.tritonApp_about_button_nielsen);
        if (this.mNielsenButton != null) {
            this.mNielsenButton.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    AboutFragment.this.onAboutNielsenClick();
                }
            });
        }
    }

    private void initNielsen() {
        Context context = getActivity();
        // Binding happens only if the layout has a Nielsen button. The return value of bindService
        // becomes the bound flag that releaseNielsen checks.
        if (!(this.mNielsenButton == null || context == null)) {
            this.mTrackingServiceBound = context.bindService(new Intent(context, TrackingService.class), this.mTrackingServiceConnection, Context.BIND_AUTO_CREATE);
        }
    }

    private void releaseNielsen() {
        Context context = getActivity();
        // Unbinding happens only when a bind succeeded and the activity is still there; the button
        // reference is always cleared.
        if (this.mTrackingServiceBound && context != null) {
            context.unbindService(this.mTrackingServiceConnection);
            this.mTrackingServiceBound = false;
            this.mTrackingService = null;
        }
        this.mNielsenButton = null;
    }

    private NielsenTracker getNielsenTracker() {
        // Each step returns null when the service or tracker is missing, so callers only need one
        // null check.
        return this.mTrackingService == null ? null : this.mTrackingService.getNielsenTracker();
    }

    private AppSdk getNielsenSdk() {
        NielsenTracker nielsenTracker = getNielsenTracker();
        return nielsenTracker == null ? null : nielsenTracker.getNielsenSdk();
    }

    private void onAboutNielsenClick() {
        // The opt-out activity receives the SDK's opt-out URL under "Url" and is started for a
        // result.
        AppSdk nielsenSdk = getNielsenSdk();
        if (nielsenSdk != null) {
            Bundle urlBundle = new Bundle();
            urlBundle.putString("Url", nielsenSdk.userOptOutURLString());
            Log.i(NielsenTracker.TAG, "Launching opt-out activity");
            Intent intent = new Intent(getActivity(), NielsenOptOutActivity.class);
            intent.putExtras(urlBundle);
            startActivityForResult(intent, NIELSEN_OPT_OUT_REQUEST_CODE);
        }
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        AppSdk nielsenSdk = getNielsenSdk();
        // A result is applied only for the opt-out request, with data present and the SDK still
        // available; the returned "Url" extra goes to the tracker.
        if (requestCode == NIELSEN_OPT_OUT_REQUEST_CODE && data != null && nielsenSdk != null) {
            Log.i(NielsenTracker.TAG, "Opt-out activity closed");
            NielsenTracker nielsenTracker = getNielsenTracker();
            if (nielsenTracker != null) {
                nielsenTracker.applyOptOutResponse(data.getStringExtra("Url"));
            }
        }
    }
}
