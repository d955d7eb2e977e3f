package wan.pclock;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.text.InputType;
import android.widget.EditText;

/**
 * 파일: InputDialogBuilder.java<br>
 * 요약: EditText 기반 입력 다이얼로그를 구성하는 추상 Builder.<br>
 */
public abstract class InputDialogBuilder extends AlertDialog.Builder implements  DialogInterface.OnClickListener{
    
    // 사용자 입력을 받는 텍스트 박스
    private final EditText input;
 
    // Integer 값을 가지고 있을 때 사용하는 다이얼로그 생성자
    public InputDialogBuilder(Context context, int titleId, int value){
        super(context);
        setTitle(titleId);
        
        input = new EditText(context);
        // A plain number class without the signed flag, so a minus sign cannot be typed even
        // though a negative value can be shown.
        input.setInputType(InputType.TYPE_CLASS_NUMBER);    // number only
        setView(input);

        // The int is converted to text so it can prefill the box, and select-all-on-focus lets
        // typing replace it.
        input.setText("" + value);
        input.setSelectAllOnFocus(true);
        
        setPositiveButton(android.R.string.ok, this);
        setNegativeButton(android.R.string.cancel, this);
    }
    
    // 제목 문자열과 Integer 값을 가지고 있을 때 사용하는 다이얼로그 생성자.
    public InputDialogBuilder(Context context, String prompt, int value){
        super(context);
        setTitle(prompt);
        
        input = new EditText(context);
        input.setInputType(InputType.TYPE_CLASS_NUMBER);
        setView(input);
        
        input.setText("" + value);
        input.setSelectAllOnFocus(true);
        
        setPositiveButton(android.R.string.ok, this);
        setNegativeButton(android.R.string.cancel, this);
    }
    
    // String 값을 가지고 있을 때 레이블이 포함된 다이얼로그 생성자.
    public InputDialogBuilder(Context context, String prompt, String value){
        super(context);
        setTitle(prompt);

        input = new EditText(context);
        // The multi-line flag allows line breaks, while setMaxLines caps the visible height at
        // three lines.
        input.setInputType( InputType.TYPE_CLASS_TEXT | 
                            InputType.TYPE_TEXT_FLAG_MULTI_LINE);
        input.setMaxLines(3);   // 최대 3 줄만
        setView(input);
        
        input.setText(value);
        input.setSelectAllOnFocus(true);
        
        setPositiveButton(android.R.string.ok, this);
        setNegativeButton(android.R.string.cancel, this);
    }
    
    // 입력값을 처리하고, 다이얼로그를 닫아도 되는지 돌려준다.
    public abstract boolean onInputEntered(String textValue);

    
    // 확인 버튼이면 입력값을 넘기고 처리되면 닫는다. 그 밖의 버튼이면 닫는다.
    public void onClick(DialogInterface dialog, int whichButton){
       if (whichButton == DialogInterface.BUTTON_POSITIVE) {
           // dismiss is called only when onInputEntered accepts the text.
           if(onInputEntered(input.getText().toString())){
            dialog.dismiss();            
           }
        } else {
            // Cancel and any other button go through dismissDialog, which subclasses can override.
            dismissDialog(dialog);
        }        
    } 
    
    public void dismissDialog(DialogInterface dialog){
        dialog.dismiss(); 
    }
}
