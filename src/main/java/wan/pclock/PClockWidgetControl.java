/*
 * Home-screen widget with four toggles (morning, chime, middle, schedule) and the next morning,
 * chime/middle and schedule times. Every label is drawn into a Bitmap by renderText and placed in
 * an ImageView. All state comes from static fields of PClockService. A toggle tap broadcasts one
 * of the ACTION_ strings back to this provider; onReceive writes the preference opposite to the
 * current service flag and then calls onUpdate, which rebuilds the click intents and redraws every
 * placed instance.
 */
package wan.pclock;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.os.Build;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.View;
import android.widget.RemoteViews;

import java.util.Calendar;

public class PClockWidgetControl extends AppWidgetProvider {

    /**
     * Action names carried by the toggle PendingIntents built in onUpdate and compared in
     * onReceive. The intents all target this class, so the action is the only thing that tells the
     * four toggles apart.
     */
    String ACTION_MORNING     = "wan.pclock.ACTION_MORNING";
    String ACTION_CHIME       = "wan.pclock.ACTION_CHIME";
    String ACTION_MIDDLE      = "wan.pclock.ACTION_MIDDLE";
    String ACTION_SCHEDULE    = "wan.pclock.ACTION_SCHEDULE";

	/**
	 * Converts dp to pixels, truncating any fraction; for example, 30 dp at density 2.0 gives 60
	 * px.
	 */
	public int dpToPx(Context context, float dp) {
		DisplayMetrics displayMetrics = context.getResources().getDisplayMetrics();
		return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,dp,displayMetrics);
	}

	/**
	 * Shows whichever of the next chime and next middle time comes first, falling back to the one
	 * that exists, or null when neither does. The bold flag compares only the day of month. When c
	 * is null the comparison is against 0, which matches no real day, so the text is not bold.
	 */
	public void updateChimeMiddle( Context context , RemoteViews remoteViews , SharedPreferences sharedPreferences , float text_size ){

		Calendar chime = PClockService.nextChimeTime();
		Calendar middle = PClockService.nextMiddleTime( false );

		Calendar c = null;
		Calendar c_now = Calendar.getInstance();

		// 早い方を表示する
		if( chime != null && middle != null )        c = chime.before( middle )?chime:middle;
		else if( chime == null && middle != null )   c = middle;
		else if( chime != null && middle == null )   c = chime;
		else                                         c = null;

		remoteViews.setImageViewBitmap( R.id.imageViewTextChimeMiddle /*re_id*/,
		                                renderText( context ,
		                                            PClockService.formatTime( context , c , 0 ) ,
		                                            sharedPreferences.getInt( "color_main_chime" , 0xCCBB77BB) /*text_color*/ ,
		                                            text_size ,
		                                            c_now.get(Calendar.DAY_OF_MONTH) == (c!=null?c.get(Calendar.DAY_OF_MONTH):0)
		                                           )
		                               );
	}


	public void updateMorning( Context context , RemoteViews remoteViews , SharedPreferences sharedPreferences , float text_size ){

		// While a snooze is pending (morningPending > 0), the snoozed time is shown instead of the
		// next regular morning time.
		Calendar c = PClockService.morningPending > 0 ? PClockService.pendingMorningTime() : PClockService.nextMorningTime();
		Calendar c_now = Calendar.getInstance();

		remoteViews.setImageViewBitmap( R.id.imageViewTextMorning /*re_id*/,
		                                renderText( context ,
		                                            PClockService.formatTime( context , c , 0 ) ,
		                                            sharedPreferences.getInt( "color_main_morning" , 0xCC8877EE ) /*text_color*/ ,
		                                            text_size ,
		                                            c_now.get(Calendar.DAY_OF_MONTH) == (c!=null?c.get(Calendar.DAY_OF_MONTH):0)
		                                           )
		                               );
	}

	/**
	 * Unlike the morning and chime rows, the bold test here requires the same year and day of
	 * year, so only a time on today's calendar date is bold. A null c is never bold.
	 */
	public void updateSchedule( Context context , RemoteViews remoteViews , SharedPreferences sharedPreferences , float text_size ){

		Calendar c = PClockService.nextScheduleTime();
		Calendar c_now = Calendar.getInstance();

		remoteViews.setImageViewBitmap( R.id.imageViewTextSchedule /*re_id*/,
		                                renderText( context ,
		                                            PClockService.formatTime( context , c , 0 ) ,
		                                            sharedPreferences.getInt( "color_main_schedule" , 0xCCEE7788) /*text_color*/ ,
		                                            text_size ,
		                                            c != null && c_now.get(Calendar.YEAR) == c.get(Calendar.YEAR) && c_now.get(Calendar.DAY_OF_YEAR) == c.get(Calendar.DAY_OF_YEAR)
		                                           )
		                               );
	}

	public void updateScheduleName( Context context , RemoteViews remoteViews , SharedPreferences sharedPreferences , float text_size ){

		Calendar c = PClockService.nextScheduleTime();
		Calendar c_now = Calendar.getInstance();

		// 長い名前は 17 文字で切って省略記号を付ける
		String schedule_name = PClockService.getNextScheduleLabel();
		// getNextScheduleLabel must not return null, because length() is called on its result. For
		// example, a 20-character label becomes its first 17 characters plus the two-dot leader
		// U+2025, 18 in all.
		if( schedule_name.length() > 17 ) schedule_name = schedule_name.substring( 0 , 17 ) + "\u2025";


		// The name row shows only when config_schedule_main (default true) is on and the name is
		// non-empty. Otherwise the view is set to GONE so that it takes no space in the layout.
		if( sharedPreferences.getBoolean( "config_schedule_main" , true ) && !schedule_name.isEmpty( ) ){

			remoteViews.setImageViewBitmap( R.id.imageViewTextScheduleName /*re_id*/ ,
			                                renderText( context ,
			                                            schedule_name ,
			                                            sharedPreferences.getInt( "color_main_schedule_name" , 0xCCEE7788) /*text_color*/ ,
			                                            text_size ,
			                                            c != null && c_now.get(Calendar.YEAR) == c.get(Calendar.YEAR) && c_now.get(Calendar.DAY_OF_YEAR) == c.get(Calendar.DAY_OF_YEAR)
			                                          )
			                                          );
			remoteViews.setViewVisibility( R.id.imageViewTextScheduleName , View.VISIBLE );
		}
		else{

			remoteViews.setViewVisibility( R.id.imageViewTextScheduleName , View.GONE );
		}
	}

	public void updateChimeToggle( Context context , RemoteViews remoteViews , SharedPreferences sharedPreferences , float text_size ){

		boolean chime_onoff = PClockService.chimeOn;

		// An off toggle is drawn in fixed translucent white, 0xCCFFFFFF. An on toggle uses the
		// user's chosen colour, defaulting to 0xCCBB77BB. Toggles always use regular weight
		// because the last argument is false.
		remoteViews.setImageViewBitmap( R.id.imageViewToggleChime /*re_id*/,
		                                renderText( context ,
		                                            context.getString( R.string.str_config_chime_short )/*chime*/ ,
		                                            PClockService.chimeOn ? sharedPreferences.getInt( "color_main_toggle_chime" , 0xCCBB77BB) : 0xCCFFFFFF /*text_color*/ ,
		                                            text_size ,
		                                            false
		                                           )
		                               );
	}

	public void updateMiddleToggle( Context context , RemoteViews remoteViews , SharedPreferences sharedPreferences , float text_size ){

		boolean middle_onoff = PClockService.intervalEnabled;

		// Same scheme as the chime toggle, keyed on PClockService.intervalEnabled and the
		// color_main_toggle_middle preference.
		remoteViews.setImageViewBitmap( R.id.imageViewToggleMiddle /*re_id*/,
		                                renderText( context ,
		                                            context.getString( R.string.str_config_middle_short )/*middle*/ ,
		                                            PClockService.intervalEnabled ? sharedPreferences.getInt( "color_main_toggle_middle" , 0xCCBB77BB) : 0xCCFFFFFF /*text_color*/ ,
		                                            text_size ,
		                                            false
		                                           )
		                               );
	}

	public void updateMorningToggle( Context context , RemoteViews remoteViews , SharedPreferences sharedPreferences , float text_size ){

		// Text priority is snooze, then on, then off. Colour follows morningFeatureOn only, so during
		// snooze the colour still reflects that flag.
		remoteViews.setImageViewBitmap( R.id.imageViewToggleMorning /*re_id*/,
		                                renderText( context ,
		                                            PClockService.morningPending > 0 /*snooze=on*/ ? context.getString( R.string.str_config_snooze_on ) : (PClockService.morningFeatureOn?context.getString( R.string.str_config_morning_on ):context.getString( R.string.str_config_morning_off )) /*text*/ ,
		                                            PClockService.morningFeatureOn ? sharedPreferences.getInt( "color_main_toggle_morning" , 0xCC8877EE) : 0xCCFFFFFF/*text_color*/ ,
		                                            text_size ,
		                                            false
		                                           )
		                               );
	}

	public void updateScheduleToggle( Context context , RemoteViews remoteViews , SharedPreferences sharedPreferences , float text_size ){

		boolean schedule_onoff = PClockService.scheduleLoaded;

		// scheduleLoaded decides both the on/off label and whether the user's colour or plain
		// white is used.
		remoteViews.setImageViewBitmap( R.id.imageViewToggleSchedule /*re_id*/,
		                                renderText( context ,
		                                            schedule_onoff ? context.getString( R.string.str_config_schedule_on ) : context.getString( R.string.str_config_schedule_off ) /*schedule*/ ,
		                                            schedule_onoff ? sharedPreferences.getInt( "color_main_toggle_schedule" , 0xCCEE7788) : 0xCCFFFFFF /*text_color*/ ,
		                                            text_size ,
		                                            false
		                                           )
		                               );
	}

	/**
	 * Draws text onto a new bitmap sized to fit it, with toggle selecting bold. Text size is
	 * converted from dp to px as ts, with a margin of ts/9 on each side. Height is ts/0.75, four
	 * thirds of the text size, and the baseline sits at y = ts, leaving a third of ts below it for
	 * descenders. Example: 30 dp at density 2.0 gives ts = 60, margin 6, height 80 and width equal
	 * to the measured text plus 12.
	 */
	public Bitmap renderText( Context ctx , String text , int text_color , float text_size , boolean toggle ){

		int ts = dpToPx(ctx , text_size);

        int margin = ts / 9;

		Paint mPaint = new Paint();
		mPaint.setAntiAlias(true);//アンチエイリアス指定
		mPaint.setTypeface( toggle ? Typeface.DEFAULT_BOLD : Typeface.DEFAULT );
		mPaint.setColor( text_color );

		mPaint.setTextSize( ts );

		int w = (int)( mPaint.measureText( text )  + margin * 2 );
		int h = (int)( ts / 0.75 );

        // ARGB_4444 stores each pixel in 2 bytes with 4 bits per channel, so colours such as
        // 0xCCBB77BB are quantised to 16 levels per channel.
        Bitmap mBitmap = Bitmap.createBitmap( w , h , Bitmap.Config.ARGB_4444 );
        Canvas canvas = new Canvas( mBitmap );
		canvas.drawText( text , margin , ts ,mPaint  );//テキスト描画

		return mBitmap;
    }

    @Override
    public void onEnabled( Context context ){

        super.onEnabled(context);
	}


    @Override
    public void onReceive(Context context, Intent intent) {

		// super runs first so the base provider's own dispatch still happens. Every action,
		// matched below or not, then falls through to the redraw at the end.
		super.onReceive( context , intent );

		SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences( context.getApplicationContext() );

		if( intent.getAction().equals( ACTION_MORNING	) ) {	//モーニング ON-OFF

			/*--- スヌーズ中ならスヌーズ解除 ---*/
			if( PClockService.morningPending > 0 ){

				PClockService.morningPending = 0;
			}

			// The new preference is the inverse of the in-memory PClockService flag, not of the
			// stored preference. commit writes synchronously, so the value is saved before the
			// redraw.
			SharedPreferences.Editor ed = sharedPreferences.edit();
			if( !PClockService.morningFeatureOn ){

				ed.putBoolean( "toggle_morning_on" , true );
			}
			else{
				ed.putBoolean( "toggle_morning_on" , false );
			}
			ed.commit();
		}
		else if( intent.getAction().equals( ACTION_CHIME	) ) {	//チャイム ON-OFF

			SharedPreferences.Editor ed = sharedPreferences.edit();
			if( !PClockService.chimeOn ){

				ed.putBoolean( "toggle_chime_on" , true );
			}
			else{
				ed.putBoolean( "toggle_chime_on" , false );
			}
			ed.commit();
		}
		else if( intent.getAction().equals( ACTION_MIDDLE	) ) {	//ミドル ON-OFF

			SharedPreferences.Editor ed = sharedPreferences.edit();
			if( !PClockService.intervalEnabled ){

				ed.putBoolean( "toggle_middle_on" , true );
			}
			else{

				ed.putBoolean( "toggle_middle_on" , false );
			}
			ed.commit();
		}
		else if( intent.getAction().equals( ACTION_SCHEDULE	) ) {	//スケジュール ON-OFF

			/*--- スケジュールのスヌーズがONだったら、スヌーズ解除 ---*/
			if( PClockService.chimePending > 0 ){

				PClockService.chimePending = 0;
			}

			SharedPreferences.Editor ed = sharedPreferences.edit();
			if( !PClockService.scheduleLoaded ){

				ed.putBoolean( "toggle_schedule_on" , true );
			}
			else{
				ed.putBoolean( "toggle_schedule_on" , false );
			}
			ed.commit();
		}

		/*-----------------------------*/
		/*--- 表示更新 ---*/

		AppWidgetManager manager = AppWidgetManager.getInstance( context );
		// Redraws every placed instance of this provider. onUpdate reads the PClockService fields,
		// not the preferences just written.
		int[] ids = manager.getAppWidgetIds( new ComponentName( context, PClockWidgetControl.class ) );
		onUpdate( context, AppWidgetManager.getInstance(context) , ids );
	}


	@Override
	public void onUpdate( Context context , AppWidgetManager manager , int[] ids ) {

		String package_name = context.getPackageName();

        // A single RemoteViews is built and then reused for every widget id in the loop below.
        RemoteViews remoteViews = new RemoteViews( package_name , R.layout.pclock_widget_control );

        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences( context.getApplicationContext());

		/**************************************************************/

		// ClickEvent を追加（アプリ起動）
		PendingIntent pendingIntent;
		PendingIntent pendingIntentMorning;
		PendingIntent pendingIntentChime;
		PendingIntent pendingIntentMiddle;
		PendingIntent pendingIntentSchedule;

		// From Android 12 (API 31), PendingIntents must declare their mutability, so FLAG_MUTABLE
		// is added. Older versions get FLAG_UPDATE_CURRENT alone.
		if( android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ){
		
			//Androidバージョン12以降はミュータビリティの指定が必要
			Intent dispatchIntent = new Intent( context, PClockLite.class );
			pendingIntent = PendingIntent.getActivity( context , 0 , dispatchIntent , PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE);

			Intent intentMorning = new Intent( context , PClockWidgetControl.class );
	        intentMorning.setAction(ACTION_MORNING);
			// The four broadcast PendingIntents all use request code 0. Only their differing
			// actions keep FLAG_UPDATE_CURRENT from merging them into one.
			pendingIntentMorning = PendingIntent.getBroadcast( context , 0 , intentMorning , PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE );

			Intent intentChime = new Intent( context , PClockWidgetControl.class );
	        intentChime.setAction(ACTION_CHIME);
			pendingIntentChime  = PendingIntent.getBroadcast( context , 0 , intentChime , PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE);

			Intent intentMiddle = new Intent( context , PClockWidgetControl.class );
	        intentMiddle.setAction(ACTION_MIDDLE);
			pendingIntentMiddle = PendingIntent.getBroadcast( context , 0 , intentMiddle , PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE);

			Intent intentSchedule = new Intent( context , PClockWidgetControl.class );
	        intentSchedule.setAction(ACTION_SCHEDULE);
			pendingIntentSchedule = PendingIntent.getBroadcast( context , 0 , intentSchedule , PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE);

		}
		else{
		
			Intent dispatchIntent = new Intent( context, PClockLite.class );
			pendingIntent = PendingIntent.getActivity( context , 0 , dispatchIntent , PendingIntent.FLAG_UPDATE_CURRENT);

			Intent intentMorning = new Intent( context , PClockWidgetControl.class );
	        intentMorning.setAction(ACTION_MORNING);
			pendingIntentMorning = PendingIntent.getBroadcast(context, 0, intentMorning , PendingIntent.FLAG_UPDATE_CURRENT);

			Intent intentChime = new Intent( context , PClockWidgetControl.class );
	        intentChime.setAction(ACTION_CHIME);
			pendingIntentChime  = PendingIntent.getBroadcast(context, 0 , intentChime , PendingIntent.FLAG_UPDATE_CURRENT);

			Intent intentMiddle = new Intent( context , PClockWidgetControl.class );
	        intentMiddle.setAction(ACTION_MIDDLE);
			pendingIntentMiddle = PendingIntent.getBroadcast(context, 0 , intentMiddle , PendingIntent.FLAG_UPDATE_CURRENT);

			Intent intentSchedule = new Intent( context , PClockWidgetControl.class );
	        intentSchedule.setAction(ACTION_SCHEDULE);
			pendingIntentSchedule = PendingIntent.getBroadcast(context, 0 , intentSchedule , PendingIntent.FLAG_UPDATE_CURRENT);
		}
		
		// A tap on the background opens PClockLite, and each toggle image sends its own broadcast.
		remoteViews.setOnClickPendingIntent( R.id.widgetBackgroundControl , pendingIntent );

		remoteViews.setOnClickPendingIntent( R.id.imageViewToggleMorning , pendingIntentMorning );
		remoteViews.setOnClickPendingIntent( R.id.imageViewToggleChime , pendingIntentChime );
		remoteViews.setOnClickPendingIntent( R.id.imageViewToggleMiddle , pendingIntentMiddle );
		remoteViews.setOnClickPendingIntent( R.id.imageViewToggleSchedule , pendingIntentSchedule );

		/**************************************************************/

		for( int id : ids ) {

			/*--- トグルスイッチ ---*/

			updateMorningToggle( context , remoteViews , sharedPreferences , 30 );
			// Nothing drawn here depends on id, so every instance receives identical content. 30
			// is the text size in dp for every row.
			updateChimeToggle( context , remoteViews , sharedPreferences , 30 );
			updateMiddleToggle( context , remoteViews , sharedPreferences , 30 );
			updateScheduleToggle( context , remoteViews , sharedPreferences , 30 );


			/*--- 時間表示 ---*/

			updateMorning( context , remoteViews , sharedPreferences , 30 );
			updateChimeMiddle( context , remoteViews , sharedPreferences , 30 );
			updateSchedule( context , remoteViews , sharedPreferences , 30 );
			updateScheduleName( context , remoteViews , sharedPreferences , 30 );

			// The background colour defaults to 0xCC000000, black with alpha 0xCC, and is applied
			// through setBackgroundColor by reflection on the RemoteViews.
			remoteViews.setInt( R.id.widgetBackgroundControl , "setBackgroundColor" , sharedPreferences.getInt( "color_main_back" , 0xCC000000 ) );

			// Sends the filled views to that one instance. The next pass overwrites the same
			// RemoteViews before sending it to the next id.
			manager.updateAppWidget( id , remoteViews );
		}
	}
}
