/*
 * Edits one constant-temperature protocol in a dialog-sized window: a name, a hold temperature and
 * time, a final temperature, and an optional enzyme choice that starts hidden. onCreate sizes the
 * window, adds range checks that run when a field loses focus, prepares the Protocols folder, and,
 * if the intent names a file other than "none", fills the fields through LoadFile and SetFields.
 * Run and Save both call GetData, which validates every field and copies the values into the
 * shared fields below. SaveLastFile then writes those fields as one comma-separated line. Run
 * writes "last_protocol" and returns RESULT_OK on success, while Save writes under
 * ConstTprotocols, asking first before overwriting.
 */
package com.seltarel.pcr4stem;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;

public class W4 extends Activity {

    public static final String CT_Tempr="com.seltarel.pcr4stem.CT_Tempr";

    public String mProtocolName="";
    public String mEnzimName="";
    /**
     * Index 0 is the hold temperature from txt_tmpr and index 1 the final temperature from
     * ed_fi_tmpr; these defaults stay in place when no file is loaded.
     */
    public int[] CycleTemprArr={37,4} ;
    /**
     * Index 0 is the hold time from ed_time; index 1 is never edited and is written and reloaded
     * as -1.
     */
    public int[] CycleTimeArr={10,-1} ;
    /**
     * Null when the folder cannot be created, which makes Run and Save skip writing; otherwise it
     * ends with a separator so file names can be appended directly.
     */
    public String mProtocolFolder=null;

    public String conn; // "1" if connected
    public String dsize; // "1" for small display

    private Button bt_run;
    private Button bt_save;
    public Button bt_back;
    private EditText ed_time;
    private EditText txt_tmpr;
    private EditText ed_fi_tmpr;
    private EditText ed_protocol;
    public ColorStateList hint_csl;  // default color
    public ColorStateList ehint_csl; // error color
    private Spinner sp_enzim;
    private CheckBox check_dgs;
    private TextView txt_Qenz;
    private TextView txt_enzime;


@Override
protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    Intent intent = getIntent();
    // The caller must supply both extras, because onCreate calls equals on them.
    conn=intent.getStringExtra("com.seltarel.pcr4stem.CONNECTED");
    dsize=intent.getStringExtra("com.seltarel.pcr4stem.DISP_SMALL");

    if (dsize.equals("1"))
        setContentView(R.layout.w4ph);
    else
        setContentView(R.layout.w4);

    DisplayMetrics dm = new DisplayMetrics();
    getWindowManager().getDefaultDisplay().getMetrics(dm);
    // The transparent background together with the setLayout calls below makes the activity look
    // like a floating dialog.
    getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

    int width = dm.widthPixels; // width of activity screen
    int height = dm.heightPixels;

    // Touches outside the window do not close it, so the only ways out are the Run, Back and
    // Cancel handlers.
    setFinishOnTouchOutside(false);

    if (dsize.equals("1")) { // mini size
        if (width < height)// portrait
            getWindow().setLayout((int)(width*.85),(int)(height*.8));
        else
            getWindow().setLayout((int)(width*.9),(int)(height*.8));
    }
    else { // full size
        // For example, a 1080x1920 portrait screen at full size gives a 918x1344 window (0.85 x
        // 1080, 0.7 x 1920).
        if (width < height)// portrait
            getWindow().setLayout((int)(width*.85),(int)(height*.7));
        else
            getWindow().setLayout((int)(width*.5),(int)(height*.8));
    }

    check_dgs    =(CheckBox) findViewById(R.id.chk_dgs);
    txt_Qenz     =(TextView) findViewById(R.id.textView2);
    ed_protocol  = (EditText) findViewById(R.id.edit_prot);
    ed_time      = (EditText) findViewById(R.id.ed_time);
    ed_fi_tmpr   = (EditText) findViewById(R.id.ed_fi);
    txt_tmpr     = (EditText) findViewById(R.id.txt_tempr);
    txt_enzime   = (TextView) findViewById(R.id.txt_enzime);
    sp_enzim=(Spinner)(findViewById(R.id.sp_enzime));

    // make hidden
    check_dgs.setVisibility(View.INVISIBLE);
    txt_Qenz.setVisibility(View.INVISIBLE);
    sp_enzim.getSelectedView();
    sp_enzim.setEnabled(false);
    sp_enzim.setVisibility(View.INVISIBLE);
    txt_enzime.setVisibility(View.INVISIBLE);

    // The protocol field's own hint colors become the error colors, and ed_time's hint colors
    // become the normal ones.
    ehint_csl=ed_protocol.getHintTextColors();
    hint_csl=ed_time.getHintTextColors();
    ed_protocol.setHintTextColor(hint_csl);

    // These listeners only clear or recolor a field when it loses focus; GetData checks all fields
    // again on submit.
    ed_protocol.setOnFocusChangeListener(new View.OnFocusChangeListener() {
       @Override
       public void onFocusChange(View v, boolean hasFocus) {
           if (!hasFocus)  Chck_prot();
       }
    });
    txt_tmpr.setOnFocusChangeListener(new View.OnFocusChangeListener() {
       @Override
       public void onFocusChange(View v, boolean hasFocus) {
           if (!hasFocus)  Chck_field(txt_tmpr, 2,99);
       }
    });
    ed_fi_tmpr.setOnFocusChangeListener(new View.OnFocusChangeListener() {
       @Override
       public void onFocusChange(View v, boolean hasFocus) {
           if (!hasFocus)  Chck_field(ed_fi_tmpr, 2,99);
       }
    });
    ed_time.setOnFocusChangeListener(new View.OnFocusChangeListener() {
       @Override
       public void onFocusChange(View v, boolean hasFocus) {
           if (!hasFocus)  Chck_field(ed_time, 3,6000);
       }
    });

    // Get protocol folder
    mProtocolFolder=getApplicationContext().getFilesDir().getAbsolutePath()+File.separator+"Protocols";
    File dir = new File(mProtocolFolder);
    // mkdir creates only the last path level; that is enough because the parent is the app's files
    // directory.
    if (! dir.exists()) {
       if (dir.mkdir())
         mProtocolFolder=mProtocolFolder+File.separator;
       else {
         mProtocolFolder=null;
         showToast(getBaseContext(), "Can not create protocol folder");
       }
    }
    else mProtocolFolder=mProtocolFolder+File.separator;

   // load curr protocol
   String tmpf=intent.getStringExtra("com.seltarel.pcr4stem.FILE_NAME");
   // With "none" nothing is loaded, so the fields keep their layout contents.
   if (!tmpf.equals("none")) {
       // This needs mProtocolFolder to be set first, because LoadFile builds its path from it.
       if (LoadFile(tmpf)) {
           SetFields();  // set vars to fields
       }
   }

   bt_run = (Button) findViewById(R.id.bt_run);
   // Run can be used only when the launcher reports a connection.
   if (conn.equals("1"))
       bt_run.setEnabled(true);
   else
       bt_run.setEnabled(false);

   bt_run.setOnClickListener(new View.OnClickListener() {
   @Override
   public void onClick(View v) {
       // GetData returns -2 only when the name is bad and every number is valid, because a later
       // numeric error overwrites -2 with -1.
       int rez_data=GetData();
       boolean rez_file=false;
       if (rez_data==-1) { // err in digits
           showToast(getBaseContext(),"Please, enter valid number in all fields in RED");
           return;
       }
       if (rez_data==-2) { // err in name
           showToast(getBaseContext(),"Please, enter protocol name using English letter and digits only");
           return;
       }

       // If the folder is null or the write fails, the activity stays open with no message.
       if (mProtocolFolder!=null) rez_file=SaveLastFile("last_protocol");

       if (rez_file)
       {
           Intent intent = new Intent();
           setResult(RESULT_OK, intent);
           finish();
       }
   	 }  // OnClick
   });

    bt_save = (Button) findViewById(R.id.bt_save);
    bt_save.setOnClickListener(new View.OnClickListener(){
        @Override
        public void onClick(View v) {

            int rez=GetData();
            if (rez==-1) { // err in digits
                showToast(getBaseContext(),"Please, enter valid number in all fields in RED");
                return;
            }
            if (rez==-2) { // err in name
                showToast(getBaseContext(),"Please, enter protocol name using English letter and digits only");
                return;
            }

            if (mProtocolFolder!=null) {
                File f2=new File(mProtocolFolder+File.separator+"ConstTprotocols"+File.separator+mProtocolName);
                InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                // The soft keyboard is hidden before the overwrite dialog or toast appears.
                imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
                if (f2.exists()) {  // ask about overwrite
                    // The save itself happens only in the dialog's Yes handler.
                    showDialog(mProtocolName);  // if yes to overwrite save file
                }
                else {
                    if (SaveLastFile("ConstTprotocols"+File.separator+mProtocolName))
                        showToast(getBaseContext(),"Protocol saved.");
                    else
                        showToast(getBaseContext(),"Can not save protocol");
                }
            }
        } // OnClick
    });

    bt_back = (Button) findViewById(R.id.bt_backw4);
    bt_back.setFocusableInTouchMode(true);
    // Giving the back button initial focus keeps every EditText from holding focus when the window
    // opens.
    bt_back.requestFocus();
 } // onCreate

    @Override
    protected
    void onResume() {
        super.onResume();
        // Set default fields
        if (check_dgs.isChecked()) {
            sp_enzim.setEnabled(true);
            sp_enzim.setSelection(getIndex(sp_enzim, mEnzimName));
            sp_enzim.setVisibility(View.VISIBLE);
            txt_enzime.setVisibility(View.VISIBLE);
        }
        else {
            sp_enzim.setEnabled(false);
            sp_enzim.setVisibility(View.INVISIBLE);
            txt_enzime.setVisibility(View.INVISIBLE);
        }
    }

   public void SetFields () {
       txt_tmpr.setText(Integer.toString(CycleTemprArr[0]));
       ed_protocol.setText(mProtocolName); // show name
       // Show selected enzime
       sp_enzim.getSelectedView();
       // An empty enzyme name means no enzyme is used, so the checkbox is cleared and the spinner
       // hidden.
       if (mEnzimName.equals("")) {check_dgs.setChecked(false); sp_enzim.setEnabled(false); sp_enzim.setVisibility(View.INVISIBLE); txt_enzime.setVisibility(View.INVISIBLE); }
       else {
           // check the CheckBox
           check_dgs.setChecked(true);
           sp_enzim.setEnabled(true);
           sp_enzim.setSelection(getIndex(sp_enzim, mEnzimName));
           sp_enzim.setVisibility(View.VISIBLE);
           txt_enzime.setVisibility(View.VISIBLE);
       }
       ed_time.setText(Integer.toString(CycleTimeArr[0]));
       ed_fi_tmpr.setText(Integer.toString(CycleTemprArr[1]));
    } // SetFields

    /**
     * Matches items ignoring case and returns 0 when nothing matches, so an unknown name selects
     * the first item.
     */
    private int getIndex(Spinner spinner, String myString){
        int index = 0;
        for (int i=0;i<spinner.getCount();i++) {
           if (spinner.getItemAtPosition(i).toString().equalsIgnoreCase(myString)){
               index = i;
               break;
           }
        }
        return index;
    }

    /**
     * Empty or non-numeric text gives -2; typed negatives such as "-5" come back unchanged.
     */
    public static Integer tryParse(EditText ed) {
            try {
                return Integer.parseInt(ed.getText().toString());
            } catch (NumberFormatException e) {
                return -2;
            }
    }

    /**
     * For example, "150" with range 2-99 is cleared, turned red and reported as "Warning: Out of
     * range 2-99."; empty or negative input is cleared without the red color.
     */
    public boolean Chck_field(EditText ed, int low, int hi) {
        int tmpf=tryParse(ed);
        // Every negative value, including the -2 parse-failure marker, is handled here.
        if (tmpf<0) {  // wrong input
            ed.setText("");
            ed.setTextColor(Color.BLACK);
            ed.setHintTextColor(hint_csl);
            return false;
        }

        if ((tmpf>=low && tmpf<=hi) || (tmpf<-1)) {
            ed.setTextColor(Color.BLACK);
            ed.setHintTextColor(hint_csl);
            return true;
        }
        else {
            ed.setText("");
            ed.setTextColor(Color.RED);
            ed.setHintTextColor(ehint_csl);
            String toastDelay=String.format("Warning: Out of range %d-%d.",low,hi);
            showToast(getBaseContext(),toastDelay);
            return false;
        }
    } // Chck_field

    /**
     * Always returns true; it only resets the protocol field to its normal colors.
     */
    public boolean Chck_prot() {
       String tmp=ed_protocol.getText().toString();
       if (tmp!=null) { ed_protocol.setTextColor(Color.BLACK);    ed_protocol.setHintTextColor(hint_csl); }
       return true;
    }

    public int GetData () {
    int rez=0;

        // get Enzime value
        getWindow().getDecorView().clearFocus();
        if (check_dgs.isChecked()) {
        // The selected item view must be a TextView for this cast to work.
        TextView selectedTextView=(TextView)sp_enzim.getSelectedView();
        mEnzimName=selectedTextView.getText().toString();
        }
        else mEnzimName="";

        mProtocolName=ed_protocol.getText().toString();
        for (int i = 0; i < mProtocolName.length(); i++) {
           char chA = mProtocolName.charAt(i);
           // Only digits, underscore, space and ASCII letters are allowed; leaving out commas
           // keeps the saved comma-separated line parseable, and the name also becomes the file
           // name.
           if ("0123456789_ qwertyuiopasdfghjklzxcvbnmQWERTYUIOPASDFGHJKLZXCVBNM".
                   indexOf(chA) == -1)
               rez = -1;
        }
        if ( mProtocolName!=null && !mProtocolName.equals("") && rez!=-1 ) {
            ed_protocol.setTextColor(Color.BLACK);    ed_protocol.setHintTextColor(hint_csl);
        }
        else
        {
            ed_protocol.setTextColor(Color.RED);    ed_protocol.setHintTextColor(ehint_csl);
            // An empty name or any disallowed character ends up here.
            rez=-2;
        }

        // get Tempr
        CycleTemprArr[0]=tryParse(txt_tmpr);
        // A parse failure (-2) falls below 0 and is rejected.
        if (CycleTemprArr[0]<0 || CycleTemprArr[0]>99) {
            txt_tmpr.setTextColor(Color.RED);
            txt_tmpr.setHintTextColor(ehint_csl);
            rez=-1;
        }
        else {
            txt_tmpr.setTextColor(Color.BLACK);
            txt_tmpr.setHintTextColor(hint_csl);
        }

        // get Time
        CycleTimeArr[0]=tryParse(ed_time);
        // Rejects a parse failure, zero, and any value above 6000.
        if ( CycleTimeArr[0]==-2 || CycleTimeArr[0]==0 || CycleTimeArr[0]>6000 ) {
            ed_time.setHintTextColor(ehint_csl);
            ed_time.setTextColor(Color.RED);
            rez=-1;
        }
        else {
            ed_time.setTextColor(Color.BLACK);
            ed_time.setHintTextColor(hint_csl);
        }

        // get Fi Tempr
        CycleTemprArr[1]=tryParse(ed_fi_tmpr);
        if (CycleTemprArr[1]<0 || CycleTemprArr[1]>99 ) {
            ed_fi_tmpr.setHintTextColor(ehint_csl);
            ed_fi_tmpr.setTextColor(Color.RED);
            rez=-1;
        }
        else {
            ed_fi_tmpr.setTextColor(Color.BLACK);
            ed_fi_tmpr.setHintTextColor(hint_csl);
        }

     return rez;
    } // GetData

    /**
     * Writes one line: name,0,enzyme,hold temp,hold time,final temp,-1 followed by CRLF. For
     * example, "A" with no enzyme, 37, 10 and 4 gives "A,0,,37,10,4,-1", where the empty enzyme
     * field keeps LoadFile's field positions.
     */
    public  boolean SaveLastFile(String fname) {
    try {
    // write to protocol folder
        File sdFile = new File(mProtocolFolder+fname);
        // Any existing file is deleted before it is rewritten.
        if (sdFile.exists()) {
            if (sdFile.delete())
            sdFile = new File(mProtocolFolder+fname);
        }

        FileOutputStream fstr = new FileOutputStream(sdFile);

        String elm="";
        elm=mProtocolName+",0,";
        elm=elm+mEnzimName+",";
        elm=elm+Integer.toString(CycleTemprArr[0])+",";
        elm=elm+Integer.toString(CycleTimeArr[0])+",";
        elm=elm+Integer.toString(CycleTemprArr[1])+",-1\r\n";
        fstr.write(elm.getBytes());
        fstr.flush();
        fstr.close();
        // Only named protocols get a second copy under the public Documents/Protocols folder,
        // using the same relative name, including ConstTprotocols.
        if (!fname.equals("last_protocol")) // write to external storage
        {
            File sdCard = Environment.
                    getExternalStoragePublicDirectory(Environment.DIRECTORY_DOCUMENTS);
            sdFile = new File(sdCard + File.separator + "Protocols" + File.separator + fname);
            if (sdFile.exists()) {
                if (sdFile.delete())
                    sdFile = new File(sdCard + File.separator + "Protocols" + File.separator + fname);
            }
            fstr = new FileOutputStream(sdFile);
            fstr.write(elm.getBytes());
            fstr.flush();
            fstr.close();

        }

    // Any IOException, including one from the public copy after the private copy was written, ends
    // in false.
    return true;
    } //try

    catch (IOException e) { e.printStackTrace(); }

    return false;
    } // SaveLastFile

    /**
     * Reads only the first line and fills the same shared fields that SaveLastFile writes; on any
     * failure it returns false and leaves the fields partly set.
     */
    public  boolean LoadFile(String fname) {

        try {
            File sdFile = new File(mProtocolFolder+fname);
            FileInputStream fstr = new FileInputStream(sdFile);
            InputStreamReader isr = new InputStreamReader(fstr);
            BufferedReader br = new BufferedReader(isr);
            String line;
            line = br.readLine();
            br.close();
            isr.close();

            String ln[];
            // Field 1 (the constant 0) and field 6 are not read back.
            ln=line.split(",");
            mProtocolName=ln[0];
            mEnzimName=ln[2];
            CycleTemprArr[0]=Integer.parseInt(ln[3]);
            CycleTimeArr[0]=Integer.parseInt(ln[4]);
            CycleTemprArr[1]=Integer.parseInt(ln[5]);
            CycleTimeArr[1]=-1;
            return true;
        }
        // also an empty file, or fields missing or not numbers
        catch (IOException | RuntimeException e) { e.printStackTrace(); }
        return false;
    }  // LoadFile

    /**
     * Shows or hides the enzyme spinner and its label to match the checkbox.
     */
    public void onCheckboxClicked(View view) {
        if (view.getId() == R.id.chk_dgs) {
            sp_enzim.getSelectedView();
            if (check_dgs.isChecked()) {
                sp_enzim.setEnabled(true);
                sp_enzim.setVisibility(View.VISIBLE);
                txt_enzime.setVisibility(View.VISIBLE);
            }
            else {
                sp_enzim.setEnabled(false);
                sp_enzim.setVisibility(View.INVISIBLE);
                txt_enzime.setVisibility(View.INVISIBLE);
            }
        } // if checkbox
    } //onCheckboxClicked

    // show toast, cancelling the previous one
    public static Toast mToast;
    public static void showToast(Context context, String msg) {

        if (mToast != null) mToast.cancel();
        mToast = Toast.makeText(context, msg, Toast.LENGTH_LONG);

        // This compares version strings as text: "6.0" is greater than "5.1", but "10" is less
        // because '1' < '5'.
        if (Build.VERSION.RELEASE.compareTo("5.1") > 0) {
        LinearLayout toastLayout = (LinearLayout) mToast.getView();
        TextView toastTV = (TextView) toastLayout.getChildAt(0);
        toastTV.setTextSize(32);
        toastTV.setTextColor(Color.GREEN);
        }

        mToast.show();
    }

    public void onBackButtonClick(View view) {
        Intent resultIntent = new Intent();
        // Result code 133 lets the caller tell Back apart from RESULT_OK and RESULT_CANCELED.
        setResult(133, resultIntent);
        finish();
    }

    public void showDialog(String name){
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage("Do you want to overwrite " + name + " ?");
        builder.setTitle("Overwrite");
        builder.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                // Saves with the current mProtocolName, the one GetData set before the dialog
                // opened.
                if (SaveLastFile("ConstTprotocols"+ File.separator+mProtocolName))
                    showToast(getBaseContext(),"Protocol overwritten.");
                else
                    showToast(getBaseContext(),"Can not save protocol");
                dialog.dismiss();
            }
        });
        builder.setNegativeButton("No", new DialogInterface.OnClickListener(){
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        builder.show();
    } // showDialog

    /** On Cancel button event handler */
    public void onCancelButtonClick(View view) {
        Intent resultIntent = new Intent();
        setResult(RESULT_CANCELED, resultIntent);
        finish();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A child started with request code 1 closes this activity on either OK or cancel; other
        // request codes are ignored.
        if (requestCode == 1) {
            if(resultCode == RESULT_OK){
                finish();
            }
            if (resultCode == RESULT_CANCELED) {
                finish();
            }
        }
    }

}
