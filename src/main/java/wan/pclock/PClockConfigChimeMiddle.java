/*
 * Runs a settings screen for the chime: onCreate applies the stored language and theme, loads the
 * preference XML, registers this activity as click and change listener, and fills list summaries
 * by using each stored value as an index into a string array. Change callbacks refresh those
 * summaries or show a sample toast, and click callbacks open an image picker, a recommendation
 * prompt or two other settings activities. The picker starts a gallery (request 10) or camera
 * (request 11) activity, and onActivityResult stores the chosen path under "CHIME_PHOTO".
 * Permission results for codes 1 and 3 send the user to the app details screen when denied.
 */
package wan.pclock;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.StrictMode;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.provider.MediaStore;
import android.widget.Toast;

import java.text.DateFormatSymbols;
import java.util.Calendar;

public class PClockConfigChimeMiddle extends PreferenceActivity implements
    Preference.OnPreferenceClickListener,Preference.OnPreferenceChangeListener{
  /**
   * Static and set to the newest instance in onCreate, then used for toasts and permission checks
   * in the listener callbacks.
   */
  public static Context appContext;
  SharedPreferences prefs;
  /**
   * Ordered Monday to Sunday; index i here must match repeatTimePrefs[i], daysTitle[i] and
   * PClockService.chimeTodSettings[i].
   */
  static String []dayKeys=
      {"chime_tod_mon",
          "chime_tod_tue",
          "chime_tod_wed",
          "chime_tod_thu",
          "chime_tod_fri",
          "chime_tod_sat",
          "chime_tod_sun"};
  WanAds ads =null;
  ListPreference musicActivePref;
  ListPreference headsetIntPref;
  ListPreference ringerPref;
  ListPreference duringCallPref;
  CheckBoxPreference toastCheckPref;
  Preference recommendedSettingPref;
  Preference chimeSettingPref;
  Preference middleSettingPref;
  PClockRepeatDay repeatDayPref;
  /**
   * Filled by setupDayPreferences, which onCreate calls before updateRepeat reads these slots.
   */
  PClockRepeatTime[] repeatTimePrefs =new PClockRepeatTime[7];
  /**
   * Filled in onCreate; a list value such as "1" is parsed and used as an index into one of these
   * arrays to pick its summary text.
   */
  static String[] headsetOptions;
  static String[] otherAppOptions;
  static int accentColor = 0x7FFF00;
  public Schedule dayOfWeekSetting;
  PClockPhotoPicker photoPickerPref;
  /**
   * Set only when the camera is launched on API 24+, then read and cleared by onActivityResult for
   * request 11.
   */
  Uri cameraImageUri = null;

  /**
   * Gallery uses request code 10 and camera uses 11, and both results reach onActivityResult; an
   * exception from startActivityForResult, such as when no app handles the intent, is swallowed,
   * so the dialog just closes.
   */
  public void showImagePickerDialog() {
    AlertDialog.Builder builder = new AlertDialog.Builder(this);
    builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
      public void onCancel(DialogInterface dialogInterface) {
      }
    });
    builder.setTitle(getString(R.string.str_image));
    builder.setPositiveButton(getString(R.string.str_gallery), new DialogInterface.OnClickListener(){
      @Override
      public void onClick(DialogInterface dialog, int which) {
        try {
          Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
          startActivityForResult(intent, 10);
        } catch (Exception e) { }
      }
    });

    builder.setNegativeButton(getString(R.string.str_camera), new DialogInterface.OnClickListener(){
      @Override
      public void onClick(DialogInterface dialog, int which) {
        dialog.cancel();
        try {
          // Replaces the current VM policy with one built from an empty builder, which enables no
          // checks, before the camera intent is sent.
          StrictMode.VmPolicy.Builder builderSM = new StrictMode.VmPolicy.Builder();
          StrictMode.setVmPolicy(builderSM.build());
          Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
          // Below API 24 no EXTRA_OUTPUT is given and cameraImageUri stays null, so the result is
          // read from the returned intent's data instead.
          if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            cameraImageUri = ClockUtils.buildImageFileUri();
            intent.putExtra(MediaStore.EXTRA_OUTPUT,cameraImageUri);
          }
          startActivityForResult(intent, 11);
        } catch (Exception e) {
        }
      }
    });
    builder.show();
  }

  /**
   * Must run after addPreferencesFromResource; otherwise findPreference returns null and the
   * listener call throws NullPointerException.
   */
  public void setupDayPreferences(){
    DateFormatSymbols dfs = new DateFormatSymbols();
    String[] days = dfs.getWeekdays(); // getWeekdays() starts with Sunday
    String[] daysTitle= new String[7];

    // getWeekdays() is indexed by the Calendar day constants, so the names are reordered to start
    // with Monday. daysTitle[i] must line up with dayKeys[i].
    daysTitle[0]=days[Calendar.MONDAY];
    daysTitle[1]=days[Calendar.TUESDAY];
    daysTitle[2]=days[Calendar.WEDNESDAY];
    daysTitle[3]=days[Calendar.THURSDAY];
    daysTitle[4]=days[Calendar.FRIDAY];
    daysTitle[5]=days[Calendar.SATURDAY];
    daysTitle[6]=days[Calendar.SUNDAY];

    // For i = 6 the preference "chime_tod_sun" gets the title days[Calendar.SUNDAY].
    for(int i=0;i<dayKeys.length;i++) {
      repeatTimePrefs[i]=(PClockRepeatTime) findPreference(dayKeys[i]);
      // onPreferenceChange has no branch for the chime_tod_ keys, so changes reported by these
      // preferences fall through to its final else.
      repeatTimePrefs[i].setOnPreferenceChangeListener(this);
      repeatTimePrefs[i].setTitle(daysTitle[i]);
    }
  }

  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent imageReturnedIntent) {
    super.onActivityResult(requestCode, resultCode, imageReturnedIntent);
    // Only results 10 and 11 with RESULT_OK are handled; a cancelled pick leaves the stored photo
    // unchanged, and any exception, such as a null result intent, is swallowed with nothing saved.
    if ((requestCode==10||requestCode==11)&&(resultCode == RESULT_OK)) {
      try {
        String filePath;
        // On API 24+ the camera writes to cameraImageUri through EXTRA_OUTPUT, so the result
        // intent may carry no data. Only a camera result reads the field, and it is cleared after
        // use; a gallery result reads getData().
        if (requestCode == 11 && Build.VERSION.SDK_INT >= Build.VERSION_CODES.N && cameraImageUri != null) {
          filePath  = cameraImageUri.toString();
          cameraImageUri = null;
        } else {
          Uri selectedImage = imageReturnedIntent.getData();
          filePath = PClockService.getFilePath(this, selectedImage);
        }
        // commit writes synchronously, so the new path is stored by the time this method returns.
        photoPickerPref.setImagePath(filePath);

        SharedPreferences.Editor editor=prefs.edit();
        editor.putString("CHIME_PHOTO",filePath);
        editor.commit();
      } catch (Exception e) {
      }
    }
  }

  /**
   * Language and theme are applied before super.onCreate and setContentView because setTheme only
   * affects views created after it is called.
   */
  public void onCreate(Bundle bundle) {
    appContext=this;
    prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());

    // parseInt throws NumberFormatException on a non-numeric stored value, and nothing here
    // catches it.
    int languageTypeId = Integer.parseInt(prefs.getString("config_language_type", "0"));
    PClockLanguage.applyLanguage(this, languageTypeId);

    String defaultThemeString =getString(R.string.str_menu_theme_dialog_default_value);
    int theme = Integer.parseInt(prefs.getString("config_menu_theme_type", defaultThemeString));
    // Only 0, 1 and 2 pick a style; any other value keeps the activity's declared theme.
    switch (theme) {
      case 0:
        setTheme(R.style.MyPreferencesTheme);
        break;
      case 1:
        setTheme(R.style.MyWhiteTheme);
        break;
      case 2:
        setTheme(R.style.MyBlackTheme);
        break;
      default:
        break;
    }

    super.onCreate(bundle);
    setContentView(R.layout.pclock_config);
    addPreferencesFromResource(R.xml.config_chime_middle);
    ads = new WanAds(this);

    // Below API 23 the entry is removed from the "config_chime" screen, so recommendedSettingPref
    // stays null and its click branch cannot be reached.
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
      PreferenceScreen category = (PreferenceScreen) findPreference("config_chime");
      category.removePreference(findPreference("key_recommended_setting"));
    } else {
      recommendedSettingPref = findPreference("key_recommended_setting");
      recommendedSettingPref.setOnPreferenceClickListener(this);

      String summary = getString(R.string.str_battery_optimization_setting);
      // On API 29+ the summary gains a second line, joined with a newline.
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
        summary = summary +"\n"+getString(R.string.str_overlay_setting);
      }
      recommendedSettingPref.setSummary(summary);
    }

    toastCheckPref = (CheckBoxPreference) findPreference("config_chime_toast");
    toastCheckPref.setOnPreferenceChangeListener(this);
    chimeSettingPref = findPreference("config_chime_setting");
    chimeSettingPref.setOnPreferenceClickListener(this);
    middleSettingPref= findPreference("config_middle_setting");
    middleSettingPref.setOnPreferenceClickListener(this);

    musicActivePref=(ListPreference)findPreference("config_chime_music_active");
    headsetIntPref =(ListPreference)findPreference("config_chime_headset_int");
    ringerPref     =(ListPreference)findPreference("config_chime_ringer");
    duringCallPref =(ListPreference)findPreference("config_chime_during_call");
    musicActivePref.setOnPreferenceChangeListener(this);
    headsetIntPref.setOnPreferenceChangeListener(this);
    ringerPref.setOnPreferenceChangeListener(this);
    duringCallPref.setOnPreferenceChangeListener(this);

    repeatDayPref=(PClockRepeatDay)findPreference("config_chime_repeat_day");

    setupDayPreferences();
    headsetOptions=getResources().getStringArray(R.array.str_config_chime_headset_options);
    otherAppOptions=getResources().getStringArray(R.array.str_config_chime_otherapp_options);

    // Needs each list to hold a numeric value within its array's range; a stored "2" shows
    // otherAppOptions[2], while a null or out-of-range value throws.
    musicActivePref.setSummary(otherAppOptions[Integer.parseInt(musicActivePref.getValue())]);
    headsetIntPref.setSummary(headsetOptions[Integer.parseInt(headsetIntPref.getValue())]);
    ringerPref.setSummary(otherAppOptions[Integer.parseInt(ringerPref.getValue())]);
    duringCallPref.setSummary(otherAppOptions[Integer.parseInt(duringCallPref.getValue())]);

    // When "chime_dow" has never been saved, 127 is used.
    dayOfWeekSetting=new Schedule("chime_dow",prefs .getInt("chime_dow",127));

    repeatDayPref.setDays(dayOfWeekSetting);
    // Day settings are matched by index, so chimeTodSettings must follow the Monday-first order of
    // dayKeys.
    for(int i=0; i < PClockConfigChimeMiddle.dayKeys.length; i++) {
      repeatTimePrefs[i].updateRepeat(PClockService.chimeTodSettings[i]);
    }
    photoPickerPref=(PClockPhotoPicker)findPreference("key_alarm_photo");
    photoPickerPref .setOnPreferenceClickListener(this);

    try {
      // Falls back to "ALARM_PHOTO" only when "CHIME_PHOTO" equals the unset string; errors are
      // ignored and leave the preview as it was.
      String path =prefs.getString("CHIME_PHOTO", getString(R.string.str_config_unset));
      if(path.equals(getString(R.string.str_config_unset))){
        path=prefs.getString("ALARM_PHOTO", getString(R.string.str_config_unset));
      }
      photoPickerPref.setImagePath(path);
    } catch (Exception e) {   }

    ClockUtils.checkNotificationPermission(this);
    // The alarm permission check runs only on API 31+.
    if (Build.VERSION.SDK_INT>=Build.VERSION_CODES.S) {
      ClockUtils.checkAlarmPermission(this);
    }
  }

  /**
   * ads stays null if onCreate failed before creating it, and errors from destroyAd are ignored.
   */
  @Override
  public void onDestroy(){
    super.onDestroy();
    try{
      if(ads != null) ads.destroyAd();
    } catch(Exception ignored){
    }
  }

  /**
   * The listener runs before the new value is stored, so summaries come from prefContents and not
   * getValue; returning true lets the value be saved and false rejects it. For example, changing
   * the ringer list to "1" shows otherAppOptions[1].
   */
  public boolean onPreferenceChange(Preference pref, Object prefContents) {
    if (pref.getKey().equals("config_chime_toast")) {
      // Turning the option on shows the current time as a sample; turning it off only saves the
      // value.
      if((Boolean)prefContents == true) {
        Calendar cal = Calendar.getInstance();
        String timeStr = PClockService.formatTime(this,cal.get(Calendar.HOUR_OF_DAY),cal.get(Calendar.MINUTE),true);
        Toast t=Toast.makeText(appContext, timeStr, Toast.LENGTH_SHORT);
        t.show();
      }
      return true;
    } else if (pref.getKey().equals("config_chime_music_active")) {
      int itemIndex=Integer.parseInt(prefContents.toString());
      musicActivePref.setSummary(otherAppOptions[itemIndex]);
      return true;
    } else if (pref.getKey().equals("config_chime_headset_int")) {
      int itemIndex=Integer.parseInt(prefContents.toString());
      headsetIntPref.setSummary(headsetOptions[itemIndex]);
      return true;
    } else if (pref.getKey().equals("config_chime_ringer")) {
      int itemIndex=Integer.parseInt(prefContents.toString());
      ringerPref.setSummary(otherAppOptions[itemIndex]);
      return true;
    } else if (pref.getKey().equals("config_chime_during_call")) {
      // The phone permission is checked on every change to this list, whatever value is chosen.
      PClockService.checkPhonePermission(appContext);
      int itemIndex=Integer.parseInt(prefContents.toString());
      duringCallPref.setSummary(otherAppOptions[itemIndex]);
      return true;
    } else {
      return false;
    }
  }

  /**
   * The storage check does not wait for a permission result; the picker dialog opens right after
   * it.
   */
  public boolean onPreferenceClick(Preference pref) {
    if (pref.getKey().equals("key_alarm_photo")) {
      PClockService.checkStoragePermission(appContext);
      showImagePickerDialog();
      return true;
    } else if (pref.getKey().equals("key_recommended_setting")) {
      ClockUtils.showRecommendIfNeeded(this,0);
      return true;
    } else if(pref.getKey().equals("config_chime_setting") ){
      Intent intent = new Intent(this, PClockConfigChime.class);
      try {
        // Launch failures are swallowed, and the click still returns true.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
      } catch (Exception ignored) {
      }
      return true;
    } else if(pref.getKey().equals("config_middle_setting") ){
      Intent intent = new Intent(this, PClockConfigMiddle.class);
      try {
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
      } catch (Exception ignored) {
      }
      return true;
    } else {
      return false;
    }
  }

  /**
   * Code 1 is paired with the storage message and code 3 with the phone message; other codes are
   * ignored. An empty results array, as after a cancelled request, counts as a denial.
   */
  @Override
  public void onRequestPermissionsResult(int requestCode,
                                         String permissions[], int[] grantResults) {
    super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    switch (requestCode) {
      case 1:
        if (!(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED )) {
          Toast toast = Toast.makeText(this, getString(R.string.str_permission_storage), Toast.LENGTH_LONG);
          toast.show();
          Intent intent = new Intent();
          intent.setAction(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
          intent.addCategory(Intent.CATEGORY_DEFAULT);
          intent.setData(Uri.parse("package:" + this.getPackageName()));
          intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
          intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
          intent.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
          this.startActivity(intent);
        }
        break;
      // Same flow as case 1 but with the phone message; as the last case it needs no break.
      case 3:
        if (!(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED )) {
          Toast toast = Toast.makeText(this, getString(R.string.str_permission_phone), Toast.LENGTH_LONG);
          toast.show();
          Intent intent = new Intent();
          intent.setAction(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
          intent.addCategory(Intent.CATEGORY_DEFAULT);
          intent.setData(Uri.parse("package:" + this.getPackageName()));
          intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
          intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
          intent.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
          this.startActivity(intent);
        }
    }
  }
}
