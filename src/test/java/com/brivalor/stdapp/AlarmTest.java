/*
 * Robolectric tests of the alarm and sleep timer, driven through the drawer toggles and the Alarm
 * widget's picker dialogs and checked on the shadow AlarmManager, the player state and the player
 * notification. Robolectric does not run the alarm and sleep services by itself, so runServices
 * plays the system's part: it drains the work recorded by ShadowWorkQueue and the recorded
 * started-service intents, builds the matching service and calls its handler by reflection. setUp
 * and click run it, so each schedule change is applied before the next assert. One test changes
 * the default time zone and restores it in a finally block.
 */
package com.brivalor.stdapp;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.app.job.JobInfo;
import android.app.job.JobWorkItem;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;
import android.widget.Checkable;
import android.widget.CompoundButton;

import androidx.core.app.JobIntentService;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import com.brivalor.stubs.ContentServer;
import com.brivalor.tritonapp.alarm.AlarmService;
import com.brivalor.tritonapp.alarm.SleepService;
import com.brivalor.tritonapp.player.PlayerService;
import com.brivalor.tritonapp.view.TdCircularSeekBar;
import com.brivalor.tritonapp.view.TdNumberPicker;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowJobScheduler;
import org.robolectric.util.ReflectionHelpers;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Map;
import java.util.SimpleTimeZone;
import java.util.TimeZone;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** Alarm and sleep timer: MainActivity's drawer toggles and Alarm widget, AlarmService and SleepService, AlarmManager. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = AlarmTest.ShadowWorkQueue.class)
public class AlarmTest {

    /** Keeps the work the app gives to JobIntentServices (Robolectric's JobScheduler drops it); JobIntentService's cached enqueuers are dropped around each test. */
    @Implements(className = "android.app.JobSchedulerImpl", isInAndroidSdk = false)
    public static class ShadowWorkQueue extends ShadowJobScheduler.ShadowJobSchedulerImpl {
        /**
         * Static so the shadow and the test share one list; setUp clears it, since static state
         * outlives a test.
         */
        static final List<Intent> sWork = new ArrayList<>();

        @Implementation
        @Override
        public int enqueue(JobInfo job, JobWorkItem work) {
            sWork.add(work.getIntent());
            // Calling super keeps the base shadow's own job bookkeeping.
            return super.enqueue(job, work);
        }
    }

    private ContentServer mServer;
    private ActivityController<MainActivity> mController;
    private MainActivity mActivity;
    private PlayerService mPlayer;
    private ShadowAlarmManager mAlarmManager;

    @Before
    public void setUp() throws Exception {
        ShadowWorkQueue.sWork.clear();
        // The map is static and outlives a test; clearing it makes JobIntentService build new
        // enqueuers for this test's application.
        ReflectionHelpers.<Map<?, ?>>getStaticField(JobIntentService.class, "sClassWorkEnqueuer").clear();
        mServer = AppStart.startServer(null);
        mController = AppStart.launch(new Intent(Intent.ACTION_MAIN));
        mActivity = mController.get();
        AppStart.accept(mActivity);
        mPlayer = AppStart.getService(PlayerService.class);
        mAlarmManager = shadowOf((AlarmManager) mActivity.getSystemService(Context.ALARM_SERVICE));
        // Handles work queued while the activity started, before any test step.
        runServices();
    }

    @After
    public void tearDown() {
        mServer.stop();
        ReflectionHelpers.<Map<?, ?>>getStaticField(JobIntentService.class, "sClassWorkEnqueuer").clear();
    }

    @Test
    public void enablingSchedulesTheAlarmAtItsTime() {
        // Drawer toggle on, then the Alarm widget's picker set to 6:30
        click(R.id.stdApp_mainMenu_imageToggleButton_alarm);
        click(R.id.stdApp_mainMenu_imageButton_alarm_settings);
        click(R.id.tritonApp_alarm_button_alarmTimePicker);
        Fragment picker = findAlarmWidgetDialog("AlarmTimePickerDialogFragment");
        assertNotNull(((CompoundButton) picker.getView().findViewById(R.id.tritonApp_alarm_picker_radioButton_am)).getButtonDrawable());
        ((TdNumberPicker) picker.getView().findViewById(R.id.tritonApp_alarm_numberpicker_hour)).setValue(6);
        ((TdNumberPicker) picker.getView().findViewById(R.id.tritonApp_alarm_numberpicker_minute)).setValue(30);
        picker.getView().findViewById(R.id.tritonApp_alarm_picker_button_set).performClick();
        runServices();
        // Expected: the next 6:30 from now, as AlarmService.createFutureTimestamp computes it.
        assertEquals(AlarmService.createFutureTimestamp(6, 30), mAlarmManager.peekNextScheduledAlarm().triggerAtTime);

        // Off; the day after, its saved time has passed; on again: the next 6:30
        click(R.id.tritonApp_alarm_radioButton_alarmOff);
        assertNull(mAlarmManager.peekNextScheduledAlarm());
        // One day before the next 6:30 is the previous 6:30, already past; turning the alarm on
        // again must not schedule it.
        long lastTime = AlarmService.createFutureTimestamp(6, 30) - 24 * 60 * 60 * 1000;
        mActivity.getSharedPreferences("TdAlarmService", Context.MODE_PRIVATE).edit().putLong("Timestamp", lastTime).apply();
        click(R.id.tritonApp_alarm_radioButton_alarmOn);
        // RTC_WAKEUP is a wall-clock alarm that wakes the device.
        assertEquals(AlarmManager.RTC_WAKEUP, mAlarmManager.peekNextScheduledAlarm().type);
        assertEquals(AlarmService.createFutureTimestamp(6, 30), mAlarmManager.peekNextScheduledAlarm().triggerAtTime);
        // The drawer toggle follows the state set from the widget's radio button.
        assertTrue(((Checkable) mActivity.findViewById(R.id.stdApp_mainMenu_imageToggleButton_alarm)).isChecked());

        // A reboot empties AlarmManager: BOOT_COMPLETED sets the alarm again
        ((AlarmManager) mActivity.getSystemService(Context.ALARM_SERVICE)).cancelAll();
        mActivity.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        // The boot receiver's work goes through runServices like any other.
        runServices();
        assertEquals(AlarmService.createFutureTimestamp(6, 30), mAlarmManager.peekNextScheduledAlarm().triggerAtTime);
    }

    @Test
    public void pickedTimeKeepsItsLocalTimeOverADaylightSavingChange() {
        // The local clock reads about noon; summer time starts tomorrow at 2:00
        long now = System.currentTimeMillis();
        // Offset that puts the local clock at noon, cut to whole minutes: if now is 15:00 into its
        // UTC day, the offset is 12h − 15h = −3h and local time reads 12:00. now % day lies in [0,
        // 24h), so the offset stays within ±12h.
        int offset = (int) ((12 * 60 * 60 * 1000 - now % (24 * 60 * 60 * 1000)) / 60000 * 60000);
        Calendar date = Calendar.getInstance(new SimpleTimeZone(offset, "Test"));
        date.add(Calendar.DAY_OF_MONTH, 1);
        int month = date.get(Calendar.MONTH);
        int day = date.get(Calendar.DAY_OF_MONTH);
        date.add(Calendar.DAY_OF_MONTH, 60);
        TimeZone previous = TimeZone.getDefault();
        // Summer time starts tomorrow and ends 60 days later, both at 2:00 local time.
        TimeZone.setDefault(new SimpleTimeZone(offset, "Test", month, day, 0, 2 * 60 * 60 * 1000,
                date.get(Calendar.MONTH), date.get(Calendar.DAY_OF_MONTH), 0, 2 * 60 * 60 * 1000));
        try {
            // 6:30 has passed today: tomorrow's 6:30 is 23 hours later
            click(R.id.stdApp_mainMenu_imageToggleButton_alarm);
            click(R.id.stdApp_mainMenu_imageButton_alarm_settings);
            click(R.id.tritonApp_alarm_button_alarmTimePicker);
            Fragment picker = findAlarmWidgetDialog("AlarmTimePickerDialogFragment");
            ((CompoundButton) picker.getView().findViewById(R.id.tritonApp_alarm_picker_radioButton_am)).setChecked(true);
            ((TdNumberPicker) picker.getView().findViewById(R.id.tritonApp_alarm_numberpicker_hour)).setValue(6);
            ((TdNumberPicker) picker.getView().findViewById(R.id.tritonApp_alarm_numberpicker_minute)).setValue(30);
            picker.getView().findViewById(R.id.tritonApp_alarm_picker_button_set).performClick();
            runServices();
            Calendar today = Calendar.getInstance();
            today.set(Calendar.HOUR_OF_DAY, 6);
            today.set(Calendar.MINUTE, 30);
            today.set(Calendar.SECOND, 0);
            today.set(Calendar.MILLISECOND, 0);
            // The clock skips an hour overnight, so the next 6:30 comes 23 real hours after
            // today's, not 24.
            assertEquals(today.getTimeInMillis() + 23 * 60 * 60 * 1000, mAlarmManager.peekNextScheduledAlarm().triggerAtTime);
        }
        finally {
            TimeZone.setDefault(previous);
        }
    }

    @Test
    public void firedAlarmPlaysAndShowsSnoozeWhichReschedules() {
        // The station listened to last is stopped; the alarm is on
        mActivity.selectStation("WSTD");
        assertTrue(AppStart.idleUntil(() -> mPlayer.getPlayerState() == 203));
        click(R.id.tritonApp_playerViewHolder_button_playback);
        assertTrue(AppStart.idleUntil(() -> mPlayer.getPlayerState() == 205));
        click(R.id.stdApp_mainMenu_imageToggleButton_alarm);
        mAlarmManager.fireAlarm(mAlarmManager.peekNextScheduledAlarm());
        AppStart.idle();
        // The alarm's activity start is recorded on the application, not on mActivity.
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals("com.brivalor.action.ALARM", started.getAction());
        assertEquals(MainActivity.class.getName(), started.getComponent().getClassName());

        // The running app gets it: the station plays and the snooze dialog shows
        mController.newIntent(started);
        assertTrue(AppStart.idleUntil(() -> mPlayer.getPlayerState() == 203));
        DialogFragment snooze = (DialogFragment) mActivity.getSupportFragmentManager().findFragmentByTag("AlarmSnoozeDialogFragment");
        assertTrue(snooze.getDialog().isShowing());

        // Snooze: playback stops, the alarm again in five minutes
        snooze.getDialog().findViewById(R.id.tritonApp_alarm_snoozePopup_button_snooze).performClick();
        runServices();
        assertTrue(AppStart.idleUntil(() -> mPlayer.getPlayerState() == 205));
        // Allowed one second off, since the snooze time is taken from the clock when the click is
        // handled.
        assertEquals(System.currentTimeMillis() + AlarmService.SNOOZE_DELAY_MILLIS, mAlarmManager.peekNextScheduledAlarm().triggerAtTime, 1000);
    }

    @Test
    public void sleepTimerPausesPlaybackWhenItFires() {
        mActivity.selectStation("WSTD");
        assertTrue(AppStart.idleUntil(() -> mPlayer.getPlayerState() == 203));

        // Drawer toggle on, then 30 minutes from the Alarm widget's circular picker
        click(R.id.stdApp_mainMenu_imageToggleButton_sleep);
        click(R.id.stdApp_mainMenu_imageButton_alarm_settings);
        click(R.id.tritonApp_alarm_button_sleepDelayPicker);
        Fragment picker = findAlarmWidgetDialog("SleepDelayPickerDialogFragment");
        ((TdCircularSeekBar) picker.getView().findViewById(R.id.tritonApp_alarm_sleepDelayPicker_circularSeekBar)).setProgress(30);
        picker.getView().findViewById(R.id.tritonApp_alarm_sleepDelayPicker_button_set).performClick();
        runServices();
        ShadowAlarmManager.ScheduledAlarm sleep = mAlarmManager.peekNextScheduledAlarm();
        // The sleep alarm uses the elapsed-realtime clock; the exact match needs that clock not to
        // move between scheduling and this read.
        assertEquals(SystemClock.elapsedRealtime() + 30 * 60 * 1000, sleep.triggerAtTime);
        NotificationManager notificationManager = (NotificationManager) mActivity.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification notification = shadowOf(notificationManager).getNotification(PlayerService.NOTIFICATION_ID);
        // While the timer runs, the player notification carries the sleep icon.
        assertEquals(R.drawable.tritonapp_ic_status_sleep, notification.getSmallIcon().getResId());

        mAlarmManager.fireAlarm(sleep);
        runServices();
        assertTrue(AppStart.idleUntil(() -> mPlayer.getPlayerState() == 205));
        // Firing turns the drawer's sleep toggle off again.
        assertFalse(((Checkable) mActivity.findViewById(R.id.stdApp_mainMenu_imageToggleButton_sleep)).isChecked());
    }

    private void click(int id) {
        mActivity.findViewById(id).performClick();
        // A click may queue service work, so each one is followed by a full run of the services.
        runServices();
    }

    private Fragment findAlarmWidgetDialog(String tag) {
        // The picker dialogs are child fragments of the Alarm widget, found by tag.
        return ((AlarmFragment) mActivity.getMainWidget()).getChildFragmentManager().findFragmentByTag(tag);
    }

    /** Android's part for the alarm and sleep services: hands them the queued work and started intents until none is left. */
    private static void runServices() {
        AppStart.idle();
        // A handled intent may queue more work, so the loop reads again after idling and stops
        // only when both sources are empty; intents for any other service are taken and dropped.
        for (Intent intent = nextIntent(); intent != null; intent = nextIntent()) {
            // AlarmService gets its work through onHandleWork, SleepService through
            // onHandleIntent.
            if (AlarmService.class.getName().equals(intent.getComponent().getClassName())) {
                handle(AlarmService.class, "onHandleWork", intent);
            } else if (SleepService.class.getName().equals(intent.getComponent().getClassName())) {
                handle(SleepService.class, "onHandleIntent", intent);
            }
            AppStart.idle();
        }
    }

    private static Intent nextIntent() {
        // Queued work comes before started-service intents; getNextStartedService returns null
        // when none are left, which ends the loop.
        if (!ShadowWorkQueue.sWork.isEmpty()) {
            return ShadowWorkQueue.sWork.remove(0);
        }
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
    }

    private static void handle(Class<? extends Service> serviceClass, String handler, Intent intent) {
        // create() runs onCreate first, so the handler finds the service set up.
        ServiceController<? extends Service> controller = Robolectric.buildService(serviceClass, intent).create();
        try {
            // getDeclaredMethod finds only methods the class itself declares, so each service must
            // declare its handler; setAccessible allows calling a protected one.
            Method method = serviceClass.getDeclaredMethod(handler, Intent.class);
            method.setAccessible(true);
            method.invoke(controller.get(), intent);
        } catch (ReflectiveOperationException e) {
            // Any reflection failure fails the test.
            throw new AssertionError(e);
        }
        // Runs onDestroy once the intent is handled.
        controller.destroy();
    }
}
