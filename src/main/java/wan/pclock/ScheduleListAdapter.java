/*
 * Feeds a list of AlarmSettings to a ListView on a deletion screen and keeps a parallel boolean
 * array of which rows are checked. getView binds each row's time, auto-stop length, repeat or date
 * text, memo, remaining time and sound, tints the row by the enabled state reported by the
 * AlarmStore, and on every bind updates the owning activity's select-all checkbox and delete
 * button image from the selection array. Callers change the selection with toggleSelection and
 * setAllSelected and read it back with getSelectedPositions; none of the adapter's own methods
 * refresh the list after those changes.
 */
package wan.pclock;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TableRow;
import android.widget.TextView;

import java.util.ArrayList;

/**
 * 파일: ScheduleListAdapter.java<br>
 * 요약: 일정 삭제 화면 리스트용 BaseAdapter.<br>
 */
public class ScheduleListAdapter extends BaseAdapter{
    /**
     * One holder shared across calls; each getView reassigns it, so it only describes the row
     * being bound.
     */
    private ViewHolder holder = null;  
    LayoutInflater inflater = null;
    
    Context context;

    ArrayList<AlarmSettings> items;
    AlarmStore stateProvider;
    /**
     * Checked state per row index, sized once from items at construction.
     */
    private boolean[] selected;
    PClockDelActivity activity;
    int themeType;
    
    public ScheduleListAdapter(Context context, ArrayList<AlarmSettings> items, AlarmStore stateProvider, PClockDelActivity activity){
    	this.activity = activity;
        this.context = context;
        inflater = LayoutInflater.from(context);
        this.items = items;
        this.stateProvider = stateProvider;
        selected = new boolean[items.size()];
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this.context.getApplicationContext());
        // The theme preference is stored as a string; Integer.parseInt throws
        // NumberFormatException if it is not numeric.
        themeType = Integer.parseInt(preferences.getString("config_menu_theme_type", this.context.getString(R.string.str_menu_theme_dialog_default_value)));
    }
    
    /**
     * Ascending row indices whose entry in selected is true.
     */
    public ArrayList<Integer> getSelectedPositions(){
        int size = selected.length;
        ArrayList<Integer> selectedPositions = new ArrayList<Integer>();
        
        for( int i = 0; i < size; i++){
            if(selected[i]){
                selectedPositions.add( i );
            }
        }
        return selectedPositions;
    }

    public int getItemDays(int position){
        return items.get(position).dow;
    }
    
    public int getItemOffset(int position){
        return items.get(position).intervalDay;
    }
    
    public int getAutoStopIndex(int position){
        return items.get(position).len;
    }
    
    public int getAutoStopSeconds(int position){
        return items.get(position).lenSec;
    }
 
    public String getItemMemo(int position){
        return items.get(position).memo;
    }

      public Boolean isItemEnabled(int position){
        return items.get(position).enabled;
    }
    
    // 목록 개수를 리턴한다.
    public int getCount() {
        return items.size();
    }
    
    // position의 Item을 리턴한다.
    public Object getItem(int position) {
        return items.get(position);
    }
    
    // position의 Item ID를 리턴한다.
    public long getItemId(int position) {
        // The row position doubles as the id.
        return position;
    }
        
    /** position 번째 아이템의 그림을 표시한다. */
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView;
      
        // Views are inflated once and their children cached in a ViewHolder kept as the tag;
        // recycled views reuse that holder instead of searching again.
        if(convertView == null){
          holder = new ViewHolder();
            view = inflater.inflate(R.layout.del_item, null);

            holder.timeView = (TextView)view.findViewById(R.id.textTime);
            holder.timeView.setSelected(true);
            holder.ampmView = (TextView)view.findViewById(R.id.textAmPm);
            holder.ampmView.setSelected(true);
            holder.lengthView = (TextView)view.findViewById(R.id.textLen);
            holder.lengthView.setSelected(true);
            holder.dowView = (TextView)view.findViewById(R.id.textDow);
            holder.dowView.setSelected(true);
            holder.memoView = (TextView)view.findViewById(R.id.textMemo);
            holder.memoView.setSelected(true);
            holder.remainView = (TextView)view.findViewById(R.id.textRemain);
            holder.remainView.setSelected(true);
            holder.soundView = (TextView)view.findViewById(R.id.textSound);
            holder.soundView.setSelected(true);
            
            holder.checkBox = (CheckBox)view.findViewById(R.id.checkSchedule1);
            // The checkbox takes no focus or clicks, so row taps reach the list; its state is set
            // from selected on each bind.
            holder.checkBox.setFocusable(false);
            holder.checkBox.setClickable(false);
            
            view.setTag(holder);
        }else{
            holder = (ViewHolder) view.getTag();
        }
        
        // Example: 730 splits into hour 7 and minute 30.
        int packed = getItemTime(position); // HHmm packed integer
        int hour = packed / 100;
        int minute = packed % 100;
        String timeText = PClockService.formatTime(context, hour, minute, false);
        holder.timeView.setText(timeText);
        
        // 오전/오후 표시
        if(!ClockUtils.is24HourFormat(context)){
            String labelText = PClockService.getAmPmLabel(hour);
            holder.ampmView.setText(labelText);
        }
        
        int autoStopIndex = getAutoStopIndex(position);
        String[] autoStopOptions = context.getResources().getStringArray(R.array.str_schedule_auto_stop_options);
        // The option at length - 2 shows a custom duration from lenSec as HH:MM:SS, e.g. 3725
        // seconds becomes 01:02:05; every other index shows its option label.
        if(autoStopIndex != autoStopOptions.length - 2){
            holder.lengthView.setText(autoStopOptions[autoStopIndex]);
        }else{
            int autoStopSeconds = getAutoStopSeconds(position);
            holder.lengthView.setText(String.format("%02d", autoStopSeconds/3600)+":"+String.format("%02d", (autoStopSeconds%3600)/60)+":"+String.format("%02d", autoStopSeconds%60));
        }
        
        boolean enabled = isItemEnabled(position);
        int days = getItemDays(position);
        int offset = getItemOffset(position);
        int type = getItemType(position);
        String dowText;
        // Types 1 and 2 are weekday repeats: the text comes from Schedule's description, and the
        // repeat label is left off when no day or all seven days are set.
        if((type == 1) || (type == 2)){
		    // 요일 반복 표시
        	Schedule schedule = new Schedule("schedule1_dow", days);
        	if((days == 0) || (days == 127)) {
        		dowText = schedule.getDescription(context, true);
        	}else
        		dowText = schedule.getDescription(context, true) + " " + ClockUtils.getRepeatLabel(context, type, offset);
        }else{	// 다음 날짜 계산
            // For other types days is replaced by the next computed date in the form year*10000 +
            // month*100 + day, except when the type is 0 and the item is disabled, where the
            // stored value stays; the same days value is later passed to the remaining-time text.
            if((type != 0) || enabled){
                days = ClockUtils.computeNextDate(context, type, days, packed, offset, true);
            }
            // The month passed on is the zero-based index taken from the encoding.
            String dateText = PClockService.formatDateText(context, (days / 10000), (days % 10000) / 100, days % 100);
            dowText = dateText + " " + ClockUtils.getRepeatLabel(context, type, offset);
        }
        holder.dowView.setText(dowText);
        
        holder.memoView.setText(getItemMemo(position));
        
        holder.remainView.setText(ClockUtils.formatRemainingForTime(context, packed, type, days, offset));
        
        String soundLabel;
        String unsetLabel = context.getString(R.string.str_config_unset);
        // The sound name comes from the stored URI only when sound is on; otherwise the unset
        // label is shown.
        if(isSoundEnabled(position)){
            String uri = getItemSoundUri(position);
            soundLabel = RingtonePicker.getFileName(RingtonePicker.resolveUnsetTitle(context, uri, 0));
        }else{
            soundLabel = unsetLabel;
        }
        holder.soundView.setText(soundLabel);
        
        // Colors follow the AlarmStore's enabled state for this position, not the item's enabled
        // field read above.
        if(stateProvider.isEnabled(position)){
          tintActive(holder.timeView,
              holder.ampmView,
              holder.dowView,
              holder.memoView,
              holder.remainView,
              holder.soundView,
              holder.lengthView);
        }else{
          tintInactive(holder.timeView,
              holder.ampmView,
              holder.dowView,
              holder.memoView,
              holder.remainView,
              holder.soundView,
              holder.lengthView);
        }

        // Each bind also syncs the activity controls: an unchecked row clears select-all, a
        // checked row sets it only when every row is checked, and the delete button shows its off
        // image when no row is checked.
        holder.checkBox.setChecked( selected[position] );
        
        if(selected[position] == false){
            activity.selectAllCheck.setChecked( false );
        }else{
            if( areAllChecked( true ) == true ){
                activity.selectAllCheck.setChecked( true );
            }
        }

        if(areAllChecked( false ) == true ){
            activity.deleteButton.setImageResource(R.drawable.clear_off);
        }else{
            activity.deleteButton.setImageResource(R.drawable.clear_on);
        }
        return view;
    }
    
    public String getItemSoundUri(int position){
        return items.get(position).sound;
    }
    
    public Boolean isSoundEnabled(int position){
        return items.get(position).soundOn;
    }
    
    public int getItemTime(int position){     // HHmm packed
        return items.get(position).time;
    }

    public int getItemType(int position){    // schedule type
        return items.get(position).type;
    }

    /**
     * True when every entry equals checked; with no rows matchCount and size are both 0, so it
     * returns true for either argument.
     */
    public boolean areAllChecked(boolean checked){
        int i;
        int matchCount = 0;
        int size = selected.length;
            
        for( i = 0; i < size; i++){
            if( selected[i] == checked ){
                matchCount++;
            }
        }

        if( matchCount == size){
            return true;
        }
        
        return false;
    }

    public void tintActive(TextView time, TextView ampm, TextView days, TextView memo,
                           TextView remainingTime, TextView sound, TextView len){
        // Themes 0 and 1 get dark time text and theme 2 light; any other theme value leaves those
        // two colors unchanged.
        switch(themeType){
            case 0:
            case 1:
                time.setTextColor(0xCC000000);
                ampm.setTextColor(0xCC000000);
                break;
            case 2:
                time.setTextColor(0xCCFFFFFF);
                ampm.setTextColor(0xCCFFFFFF);
                break;
        }
        memo.setTextColor(0xCCFF5533);
        days.setTextColor(0xCC0088FF);
        remainingTime.setTextColor(0xCCEE7788);
        sound.setTextColor(0xCCF361DC);
        len.setTextColor(0xCCFF5533);
    }

    public void tintInactive(TextView time, TextView ampm, TextView days, TextView memo,
                             TextView remainingTime, TextView sound, TextView len){
        // Disabled rows use one translucent gray for every field.
        time.setTextColor(0x55AAAAAA);
        ampm.setTextColor(0x55AAAAAA);
        memo.setTextColor(0x55AAAAAA);
        days.setTextColor(0x55AAAAAA);
        remainingTime.setTextColor(0x55AAAAAA);
        sound.setTextColor(0x55AAAAAA);
        len.setTextColor(0x55AAAAAA);
    }

    /**
     * Does not refresh the list; rows show the change only when they are bound again.
     */
    public void setAllSelected( boolean checked){
        int i;
        int size = selected.length;
        
        for( i = 0; i < size; i++){
            selected[i] = checked;
        }
    }
    
    class ViewHolder{
    TableRow row = null;      // 표시창 영역
    ImageView icon = null;      // 상태정보 아이콘
    TextView timeView = null;      // 표시창 시간
    TextView ampmView = null;      // 표시창 am/pm
    TextView lengthView = null;    // 동작시간
    TextView dowView = null;       // 표시창 알람날짜 또는 요일
    TextView memoView = null;      // 표시창 알람메모
    TextView remainView = null;
    TextView soundView = null;
    CheckBox checkBox = null;
  }

    /**
     * Flips one row; its checkbox and the activity controls update only when getView binds that
     * row again.
     */
    public void toggleSelection(int position){
        selected[position] = !selected[position];
    }

}
