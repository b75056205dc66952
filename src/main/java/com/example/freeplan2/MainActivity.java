/*
 * Lets a phone drive a Bluetooth device through a grid of buttons, two sliders and several
 * toggles, each of which builds a short text command such as ":PLo03#". Commands are appended to
 * the shared btsendstr buffer by bt_send, and a connection thread from start_connection empties
 * that buffer into an RFCOMM socket every 10 ms. The button grid comes from a user-chosen text
 * file split into pages: a line starting with '[' opens a page, and each other line is "label:
 * command", where the command part holds an init command and click commands separated by ';'.
 * load_file fills the slots for shown_page, exec_cmd parses each command, and the init loop
 * started in onCreate wires the views before any of this runs.
 */
package com.example.freeplan2;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.ContentUris;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.SeekBar;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.URISyntaxException;
import java.util.Set;

/**
 * Three kinds of threads share these fields: the UI thread, the polling thread started in
 * onCreate, and each connection thread from start_connection. Only btsendstr is guarded, by the
 * activity's own monitor.
 */
public class MainActivity extends AppCompatActivity  {

    /**
     * Name of the private SharedPreferences file where the chosen button file URI is kept under
     * the key "buttonfile".
     */
    public static final String PREF_FILE_NAME = "freeplan2.ini";
    private static final int REQUEST_CODE_LOAD_FILE = 1;
    /**
     * On/off state of the planet and star toggles and the sign used for their speed commands; true
     * in a Dir field means '+'.
     */
    Boolean Planet_state = false;
    Boolean Star_state=false;
    Boolean Planet_Dir=true;
    Boolean Star_Dir=true;
    private BluetoothAdapter mBluetoothAdapter;
    /**
     * Service UUID string passed to createRfcommSocketToServiceRecord when connecting to the
     * paired device.
     */
    public String UUID  ="00001101-0000-1000-8000-00805F9B34FB";
    public static String BUTTON_FILE="buttons.txt";
    /**
     * Forty slots are allocated, but only indices 0 to maxbutton (17) are filled and searched.
     */
    public button_info buttons[] = new  button_info[40];
    int maxbutton;
    /**
     * Set only when the init attempt fails with a NullPointerException.
     */
    public boolean first=false;
    /**
     * Becomes true once views are wired and the connection has been started, so the init block in
     * the polling loop runs once.
     */
    public boolean done=false;
    /**
     * btconnection is true while a socket is open, btaccepted records whether BLUETOOTH_CONNECT
     * was granted, and btanswered is set by the permission callback to end the wait loop.
     */
    private boolean btconnection = false;
    private boolean btaccepted = false;
    private boolean btanswered = false;
    /**
     * Pending outgoing commands, concatenated by bt_send and taken whole by the connection thread;
     * both sides lock on the activity.
     */
    String btsendstr="";
    /**
     * One-based index of the page currently shown; a '[' header line counts as the start of the
     * next page.
     */
    int shown_page=1;
    /**
     * URI last passed to load_file, reloaded when the page changes.
     */
    Uri button_uri;


    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_main);
        this.mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        // Runs until the activity is destroyed and re-reads the stored file URI on each pass,
        // about every 10 ms. View work is posted to the UI thread, while the permission wait and
        // the connection start stay on this thread.
        Thread initbuttons = new Thread() {
            @Override
            public void run() {
                while (!isDestroyed()) {
                    SharedPreferences prefs = getSharedPreferences(PREF_FILE_NAME, MODE_PRIVATE);
                    BUTTON_FILE = prefs.getString("buttonfile", "");
                    if (!done) {
                        try {
                            // Posted rather than run directly because findViewById and listener
                            // setup must happen on the UI thread. This thread carries on to the
                            // permission check without waiting for it.
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    Button Page = findViewById(R.id.b_page2);
                                    // Long-pressing the page label opens the file picker so a
                                    // different button file can be chosen.
                                    Page.setOnLongClickListener(new View.OnLongClickListener() {
                                        @Override
                                        public boolean onLongClick(View v) {
                                            get_buttons();
                                            return false;
                                        }
                                    });
                                    // Slot index, array index and number match for every slot (0
                                    // to 17), and find_button relies on that number. The label
                                    // text from the layout is kept as the initial name.
                                    buttons[0] = new button_info();
                                    buttons[0].Id = R.id.button3;
                                    buttons[0].btn = findViewById(buttons[0].Id);
                                    // A long press on slot 0 paints it red and disables it, so a
                                    // plain click no longer toggles it unless its command has a
                                    // ';'.
                                    buttons[0].btn.setOnLongClickListener(new View.OnLongClickListener() {
                                                                              @Override
                                                                              public boolean onLongClick(View v) {
                                                                                  buttons[0].btn.setBackgroundColor(getResources().getColor(R.color.Text_Red));
                                                                                  buttons[0].dis = true;
                                                                                  return false;
                                                                              }
                                                                        }

                                    );
                                    buttons[0].name = (String) buttons[0].btn.getText();
                                    buttons[0].state = false;
                                    buttons[0].number = 0;

                                    buttons[1] = new button_info();
                                    buttons[1].Id = R.id.button4;
                                    buttons[1].btn = findViewById(buttons[1].Id);
                                    // A long press on slot 1 only resets the background color; its
                                    // dis flag and state are left as they are.
                                    buttons[1].btn.setOnLongClickListener(new View.OnLongClickListener() {
                                                                              @Override
                                                                              public boolean onLongClick(View v) {
                                                                                  buttons[1].btn.setBackgroundColor(getResources().getColor(R.color.cardview_light_background));
                                                                                  return false;
                                                                              }
                                                                          }

                                    );
                                    buttons[1].name = (String) buttons[1].btn.getText();
                                    buttons[1].state = false;
                                    buttons[1].number = 1;

                                    buttons[2] = new button_info();
                                    buttons[2].Id = R.id.button5;
                                    buttons[2].btn = findViewById(buttons[2].Id);
                                    buttons[2].name = (String) buttons[2].btn.getText();
                                    buttons[2].state = false;
                                    buttons[2].number = 2;

                                    buttons[3] = new button_info();
                                    buttons[3].Id = R.id.button6;
                                    buttons[3].btn = findViewById(buttons[3].Id);
                                    buttons[3].name = (String) buttons[3].btn.getText();
                                    buttons[3].state = false;
                                    buttons[3].number = 3;

                                    buttons[4] = new button_info();
                                    buttons[4].Id = R.id.button7;
                                    buttons[4].btn = findViewById(buttons[4].Id);
                                    buttons[4].name = (String) buttons[4].btn.getText();
                                    buttons[4].state = false;
                                    buttons[4].number = 4;

                                    buttons[5] = new button_info();
                                    buttons[5].Id = R.id.button8;
                                    buttons[5].btn = findViewById(buttons[5].Id);
                                    buttons[5].name = (String) buttons[5].btn.getText();
                                    buttons[5].state = false;
                                    buttons[5].number = 5;

                                    buttons[6] = new button_info();
                                    buttons[6].Id = R.id.button9;
                                    buttons[6].btn = findViewById(buttons[6].Id);
                                    buttons[6].name = (String) buttons[6].btn.getText();
                                    buttons[6].state = false;
                                    buttons[6].number = 6;

                                    buttons[7] = new button_info();
                                    buttons[7].Id = R.id.button10;
                                    buttons[7].btn = findViewById(buttons[7].Id);
                                    buttons[7].name = (String) buttons[7].btn.getText();
                                    buttons[7].state = false;
                                    buttons[7].number = 7;

                                    buttons[8] = new button_info();
                                    buttons[8].Id = R.id.button11;
                                    buttons[8].btn = findViewById(buttons[8].Id);
                                    buttons[8].name = (String) buttons[8].btn.getText();
                                    buttons[8].state = false;
                                    buttons[8].number = 8;

                                    buttons[9] = new button_info();
                                    buttons[9].Id = R.id.button12;
                                    buttons[9].btn = findViewById(buttons[9].Id);
                                    buttons[9].name = (String) buttons[9].btn.getText();
                                    buttons[9].state = false;
                                    buttons[9].number = 9;

                                    buttons[10] = new button_info();
                                    buttons[10].Id = R.id.button13;
                                    buttons[10].btn = findViewById(buttons[10].Id);
                                    buttons[10].name = (String) buttons[10].btn.getText();
                                    buttons[10].state = false;
                                    buttons[10].number = 10;

                                    buttons[11] = new button_info();
                                    buttons[11].Id = R.id.button14;
                                    buttons[11].btn = findViewById(buttons[11].Id);
                                    buttons[11].name = (String) buttons[11].btn.getText();
                                    buttons[11].state = false;
                                    buttons[11].number = 11;

                                    buttons[12] = new button_info();
                                    buttons[12].Id = R.id.button15;
                                    // Slots 12 to 17 start hidden and disabled; load_file shows
                                    // them again only when the current page has enough entries.
                                    buttons[12].dis = true;
                                    buttons[12].btn = findViewById(buttons[12].Id);
                                    buttons[12].btn.setVisibility(View.INVISIBLE);
                                    buttons[12].name = (String) buttons[12].btn.getText();
                                    buttons[12].state = false;
                                    buttons[12].number = 12;

                                    buttons[13] = new button_info();
                                    buttons[13].Id = R.id.button16;
                                    buttons[13].dis = true;
                                    buttons[13].btn = findViewById(buttons[13].Id);
                                    buttons[13].btn.setVisibility(View.INVISIBLE);
                                    buttons[13].name = (String) buttons[13].btn.getText();
                                    buttons[13].state = false;
                                    buttons[13].number = 13;

                                    buttons[14] = new button_info();
                                    buttons[14].Id = R.id.button17;
                                    buttons[14].dis = true;
                                    buttons[14].btn = findViewById(buttons[14].Id);
                                    buttons[14].btn.setVisibility(View.INVISIBLE);
                                    buttons[14].name = (String) buttons[14].btn.getText();
                                    buttons[14].state = false;
                                    buttons[14].number = 14;

                                    buttons[15] = new button_info();
                                    buttons[15].Id = R.id.button18;
                                    buttons[15].dis = true;
                                    buttons[15].btn = findViewById(buttons[15].Id);
                                    buttons[15].btn.setVisibility(View.INVISIBLE);
                                    buttons[15].name = (String) buttons[15].btn.getText();
                                    buttons[15].state = false;
                                    buttons[15].number = 15;

                                    buttons[16] = new button_info();
                                    buttons[16].Id = R.id.button19;
                                    buttons[16].dis = true;
                                    buttons[16].btn = findViewById(buttons[16].Id);
                                    buttons[16].btn.setVisibility(View.INVISIBLE);
                                    buttons[16].name = (String) buttons[16].btn.getText();
                                    buttons[16].state = false;
                                    buttons[16].number = 16;

                                    buttons[17] = new button_info();
                                    buttons[17].Id = R.id.button20;
                                    buttons[17].dis = true;
                                    buttons[17].btn = findViewById(buttons[17].Id);
                                    buttons[17].btn.setVisibility(View.INVISIBLE);
                                    buttons[17].name = (String) buttons[17].btn.getText();
                                    buttons[17].state = false;
                                    buttons[17].number = 17;
                                    // Highest filled slot index, used as the inclusive upper bound
                                    // by load_file, find_button and get_btn_info.
                                    maxbutton = 17;

                                    // A URI stored from the picker has a scheme and is used as is.
                                    // A plain path gets "/0" appended so ContentUris.removeId can
                                    // strip that numeric segment off again, which leaves a file
                                    // URI for the path.
                                    Intent intent = null;
                                    try {
                                        intent = Intent.parseUri(BUTTON_FILE, Intent.URI_ALLOW_UNSAFE);
                                    } catch (URISyntaxException e) {
                                        throw new RuntimeException(e);
                                    }
                                    Uri bfile = Uri.fromFile( new File (BUTTON_FILE+"/0"));
                                    Uri uri2 = ContentUris.removeId(bfile);
                                    load_file(intent.getScheme() != null ? intent.getData() : uri2);
                                }
                            });

                            // On a denial the request dialog is shown and this thread polls every
                            // 100 ms. It stops once permission is granted, once
                            // onRequestPermissionsResult sets btanswered (grant or refusal), or
                            // once the activity is destroyed.
                            if(ContextCompat.checkSelfPermission(MainActivity.this,
                                    android.Manifest.permission.BLUETOOTH_CONNECT) == PackageManager.PERMISSION_DENIED){
                                ActivityCompat.requestPermissions(MainActivity.this, new String[]{android.Manifest.permission.BLUETOOTH_CONNECT}, 1);
                                // Wait for bluetooth grant, or for the user to refuse it.

                                while(ContextCompat.checkSelfPermission(MainActivity.this,
                                        android.Manifest.permission.BLUETOOTH_CONNECT) == PackageManager.PERMISSION_DENIED
                                        && !btanswered && !isDestroyed()){
                                    try {
                                        sleep(100);
                                    } catch (InterruptedException e) {
                                        e.printStackTrace();
                                    }
                                }
                            }
                            // Read again after the wait so that a refusal leaves btaccepted false,
                            // and start_connection then does nothing.
                            btaccepted = ContextCompat.checkSelfPermission(MainActivity.this,
                                    android.Manifest.permission.BLUETOOTH_CONNECT) == PackageManager.PERMISSION_GRANTED;
                            start_connection();
                            // Setting done only after start_connection means a
                            // NullPointerException anywhere above leaves done false, and the next
                            // pass of the loop retries the whole init.
                            done = true;
                        } catch (NullPointerException e) {
                            first = false;
                        }
                    }
                    // These listeners are attached again on every pass of the loop, so each pass
                    // replaces the previous listener objects.
                    SeekBar planets = findViewById(R.id.seekBar);
                    SeekBar stars = findViewById(R.id.seekBar2);
                    planets.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                        @Override
                        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                            char dir;
                            if(Planet_Dir) {
                                dir='+';
                            } else {
                                dir='-';
                            }
                            // Any progress change sends the planet speed with its sign, five
                            // digits zero-padded; with '+' and progress 250 the text is
                            // ":PMp+00250#".
                            bt_send(String.format(":PMp%s%05d#",dir,seekBar.getProgress()));
                        }

                        @Override
                        public void onStartTrackingTouch(SeekBar seekBar) {

                        }

                        @Override
                        public void onStopTrackingTouch(SeekBar seekBar) {

                        }
                    });
                    stars.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                        @Override
                        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                            char dir;
                            if(Star_Dir) {
                                dir='+';
                            } else {
                                dir='-';
                            }
                            // Same format for the stars motor; progress 120 with Star_Dir false
                            // gives ":PMs-00120#".
                            bt_send(String.format(":PMs%s%05d#",dir,seekBar.getProgress()));
                        }

                        @Override
                        public void onStartTrackingTouch(SeekBar seekBar) {

                        }

                        @Override
                        public void onStopTrackingTouch(SeekBar seekBar) {

                        }
                    });


                    try {
                        sleep(10);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            }
        };
        initbuttons.start();
    }



    /**
     * Opens the system content picker for any MIME type; the chosen URI arrives in
     * mActivityLauncher's callback.
     */
    public void get_buttons(){
        Intent i = new Intent(Intent.ACTION_GET_CONTENT);
        i.setType("*/*");
        mActivityLauncher.launch(i);
    }

    /**
     * Reads the whole file, hides and disables all slots, then fills slots in file order from the
     * lines of page shown_page. Each line goes through button_init, so every shown button sends
     * its init command at once. If the file cannot be opened, a default file is written and the
     * picker is opened.
     */
    public void load_file(Uri file){
        button_uri = file;
        try {
            // button_uri is set before opening, so the page buttons reload the same URI even if
            // this read fails.
            InputStream inputStream = getContentResolver().openInputStream(file);
            InputStreamReader InputRead = new InputStreamReader(inputStream);

            char[] inputBuffer = new char[100];
            String s = "";
            int charRead = 0;
            // Reads in 100-character chunks until read returns -1; a file of 250 characters takes
            // chunks of 100, 100 and 50.
            while ((charRead = InputRead.read(inputBuffer)) > 0) {
                // char to string conversion
                String readstring = String.copyValueOf(inputBuffer, 0, charRead);
                s += readstring;
            }
            InputRead.close();
            int bpos =0, bpos2=0, p=0;
            // Every slot starts hidden and disabled, so slots not filled from the current page
            // stay hidden.
            for(int cnt =0; cnt<=maxbutton; cnt++){
                buttons[cnt].btn.setVisibility(View.INVISIBLE);
                buttons[cnt].dis = true;
            }
            // Takes one line per pass. A last line with no trailing '\n' is taken whole and
            // empties s, and a '\n' at the end of the file leaves nothing after it.
            while(s.length()>0) {
                int i;
                String b;
                i = s.indexOf('\n');
                if(i<0) {
                    i = s.length();
                    b = s.substring(0, i);
                } else {
                    b = s.substring(0, i);
                }
                // When a newline exists, the line plus its '\n' are dropped; for "A\nB" the first
                // pass keeps b = "A" and leaves s = "B".
                if(s.length() <= i) {
                    s="";
                }else {
                    s = s.substring(b.length() + 1);
                }
                // A header bumps the page counter p. Only the header of the shown page sets the
                // page label, to the text between '[' and ']'; "[Stars]" gives "Stars".
                if (b.indexOf('[')==0) {
                    p +=1;
                    Button btn = findViewById(R.id.b_page2);
                    if(p==shown_page) {
                        btn.setText(b.substring(b.indexOf('[')+1, b.indexOf(']')));
                    }
                } else if(p==shown_page && b.trim().length() > 0){

                    // Everything before the first ':' is the label and the rest is the command.
                    // For "Ram: LED1:state=off" the label is "Ram" and the command, once trimmed,
                    // is "LED1:state=off".
                    int colon = b.indexOf(':');
                    String cmd = b.substring(colon +1);
                    String name = b.substring(0, colon);
                    // bpos and bpos2 together just count 0, 1, 2, … so slots fill in order. Lines
                    // past slot maxbutton (the 19th on a page) are skipped.
                    if (bpos + bpos2<=maxbutton) {
                        buttons[bpos + bpos2].btn.setText(name);
                        buttons[bpos + bpos2].btn.setVisibility(View.VISIBLE);
                        buttons[bpos + bpos2].cmd = cmd.trim();
                        buttons[bpos + bpos2].dis = false;
                        button_init(buttons[bpos + bpos2]);
                        // bpos2 alternates 0 and 1, and bpos steps by 2 after each pair, so bpos +
                        // bpos2 rises by one per accepted line.
                        bpos2++;
                        if (bpos2 > 1) {
                            bpos2 = 0;
                            bpos += 2;
                        }
                    }
                }
                // Runs after every line, so the final visibility reflects the total page count
                // seen. b_page1 shows while pages beyond shown_page exist, and b_page3 shows once
                // shown_page is past 1.
                Button btn = findViewById(R.id.b_page1);
                Button btn1 = findViewById(R.id.b_page3);
                if (p>1){
                    btn.setVisibility(p > shown_page ? View.VISIBLE : View.INVISIBLE);
                    if(shown_page > 1 ){
                        btn1.setVisibility(View.VISIBLE);
                    }
                } else {
                    btn.setVisibility(View.INVISIBLE);
                    btn1.setVisibility(View.INVISIBLE);
                }
            }
        }
            catch (FileNotFoundException n) {
            // Writes a default twelve-entry page to Documents/buttons.txt on external storage and
            // then opens the picker so the user can pick it. Any failure here is only logged.
            try {
                    String baseDir = Environment.getExternalStorageDirectory() + "/Documents/";
                    String fileName = "buttons.txt";
                    String filePath = baseDir + fileName;
                    FileOutputStream fileOutputStream = new FileOutputStream(filePath);
                    OutputStreamWriter outputStreamWriter = new OutputStreamWriter(fileOutputStream);
                    outputStreamWriter.write("[Dierenriem]\n");
                    // The color is 255·65536 + 255·256 + 255 = 16777215, with all three 8-bit
                    // channels at 255. exec_cmd later sends it as ":PLc16777215#".
                    outputStreamWriter.write("Ram: LED1:state=off:color=" + (255 * 256 * 256 + 255 * 256 + 255) + "\n");
                    outputStreamWriter.write("Stier: LED2:state=off:color=" + (255 * 256 * 256 + 255 * 256 + 255) + "\n");
                    outputStreamWriter.write("Tweelingen: LED3:state=off:color=" + (255 * 256 * 256 + 255 * 256 + 255) + "\n");
                    outputStreamWriter.write("Kreeft: LED4:state=off:color=" + (255 * 256 * 256 + 255 * 256 + 255) + "\n");
                    outputStreamWriter.write("Leeuw: LED5:state=off:color=" + (255 * 256 * 256 + 255 * 256 + 255) + "\n");
                    outputStreamWriter.write("Maagd: LED6:state=off:color=" + (255 * 256 * 256 + 255 * 256 + 255) + "\n");
                    outputStreamWriter.write("Weegschaal: LED7:state=off:color=" + (255 * 256 * 256 + 255 * 256 + 255) + "\n");
                    outputStreamWriter.write("Schorpoen: LED8:state=off:color=" + (255 * 256 * 256 + 255 * 256 + 255) + "\n");
                    outputStreamWriter.write("Boogschutter: LED9:state=off:color=" + (255 * 256 * 256 + 255 * 256 + 255) + "\n");
                    outputStreamWriter.write("Steenbok: LED10:state=off:color=" + (255 * 256 * 256 + 255 * 256 + 255) + "\n");
                    outputStreamWriter.write("Waterman: LED11:state=off:color=" + (255 * 256 * 256 + 255 * 256 + 255) + "\n");
                    outputStreamWriter.write("Vissen: LED12:state=off:color=" + (255 * 256 * 256 + 255 * 256 + 255) + "\n");
                    outputStreamWriter.close();
                    get_buttons();
                } catch (Exception e) {
                    Log.e("get_buttons: ", String.valueOf(e));
                }
            } catch (Exception n) {
                // Other read or parse failures, such as a line on the shown page with no ':', are
                // only logged, and slots already filled stay as they are.
                Log.e("get_buttons: ", String.valueOf(n));
            }
        }


    private void button_init(button_info button) {
        // Init button state from its first command (up to the first ';').
        button_exec(button);
    }


    /**
     * Splits at the first '='; "state=on" gives {"state", "on"}, and "color=a=b" gives {"color",
     * "a=b"}.
     */
    private String[] get_param(String str){
        String[] retval = {"",""};
        int seppos = str.indexOf('=');
        retval[0] = str.substring(0, seppos);
        retval[1] = str.substring(seppos+1);
        return retval;
    }

    /**
     * Parses one command such as "LED3:state=on:color=255" into {device number, state}. LED n
     * gives n, BUTTON n gives n + 100, STARS gives -1, and anything else gives 0. A color
     * parameter is sent straight away as a side effect. The device keyword is matched in the text
     * before the first ':', without regard to case.
     */
    private int[] exec_cmd(String cmd ){
        // parameters in a button or LED call.
        String[] ret_cmd = {"",""};

        int devnum = 0;
        int devpos = 0;
        int devstate = 0;
        int devend = 0;
        int subsep;
        // Without a ':' the whole command is the device part.
        subsep = cmd.indexOf(':');
        if (subsep < 0) {
            subsep = cmd.length();
        }
        String subcmd = cmd.substring(0, subsep);
        devpos = subcmd.toUpperCase().indexOf("LED");
        if(devpos >= 0 ){
            // Digits right after "LED" form the number: "led12" gives 12.
            devnum = Integer.valueOf(subcmd.substring(devpos +3));
            devend = cmd.indexOf(':');
            subcmd = cmd.substring(devend + 1);
            // Walks the parameters one ':' segment at a time. Once the loop ends subcmd is empty,
            // so the STARS and BUTTON checks below do not match after an LED command.
            while (subcmd.length() > 0) {
                devend = subcmd.indexOf(':');
                if (devend < 0) {
                    devend = subcmd.length();
                }
                ret_cmd = get_param(subcmd.substring(0, devend));
                if(devend < subcmd.length()) {
                    subcmd = subcmd.substring(devend + 1);
                } else {
                    subcmd ="";
                }
                // Any state value containing "ON" (in any case) means 1, anything else 0, and a
                // later state parameter overrides an earlier one.
                if(ret_cmd[0].toUpperCase().indexOf("STATE") >= 0 ) {
                    devstate = 0;
                    if(ret_cmd[1].toUpperCase().indexOf("ON") >= 0 ) {
                        devstate = 1;
                    }
                } else if (ret_cmd[0].toUpperCase().indexOf("COLOR") >= 0 ) {
                    // The color is sent as soon as it is parsed, before the caller acts on the
                    // returned state.
                    Led_color(Integer.valueOf(ret_cmd[1]));
                }
            }
        }
        // Checked against the remaining subcmd, which still holds the device part only when the
        // LED branch did not run.
        devpos = subcmd.toUpperCase().indexOf("STARS");
        if(devpos >= 0 ){
            // -1 keeps button_exec from changing a button (it needs > 0) and onButtonClick from
            // touching one (it needs >= 100). A speed value ends up in the returned state field.
            devnum = -1;
            devend = cmd.indexOf(':');
            subcmd = cmd.substring(devend +1);
            while (subcmd.length() > 0) {
                devend = subcmd.indexOf(':');
                if (devend < 0) {
                    devend = subcmd.length();
                }
                ret_cmd = get_param(subcmd.substring(0, devend));
                if(devend < subcmd.length()) {
                    subcmd = subcmd.substring(devend + 1);
                } else {
                    subcmd ="";
                }
                if(ret_cmd[0].toUpperCase().indexOf("SPEED") >= 0 ) {
                    devstate = Integer.valueOf(ret_cmd[1]);
                } else if(ret_cmd[0].toUpperCase().indexOf("STATE") >= 0 ) {
                    devstate = 0;
                    if(ret_cmd[1].toUpperCase().indexOf("ON") >= 0 ) {
                        devstate = 1;
                    }
                }
            }
        }
        // "button2:state=toggle" gives {102, -1}. TOGGLE is tested first, and a state value
        // matching none of the three words keeps the previous devstate.
        devpos = subcmd.toUpperCase().indexOf("BUTTON");
        if(devpos >= 0 ){
            // The 100 offset marks a button target so onButtonClick can tell it from an LED
            // number.
            devnum = Integer.valueOf(subcmd.substring(devpos +6)) + 100;
            devend = cmd.indexOf(':');
            subcmd = cmd.substring(devend +1);
            while (subcmd.length() > 0) {
                devend = subcmd.indexOf(':');
                if (devend < 0) {
                    devend = subcmd.length();
                }
                ret_cmd = get_param(subcmd.substring(0, devend));
                if(devend < subcmd.length()) {
                    subcmd = subcmd.substring(devend + 1);
                } else {
                    subcmd ="";
                }
                if(ret_cmd[0].toUpperCase().indexOf("STATE") >= 0 ) {
                    if(ret_cmd[1].toUpperCase().indexOf("TOGGLE") >= 0 ) {
                        devstate = -1;
                    }
                    else if(ret_cmd[1].toUpperCase().indexOf("ON") >= 0 ) {
                        devstate = 1;
                    }
                    else if(ret_cmd[1].toUpperCase().indexOf("OFF") >= 0 ) {
                        devstate = 0;
                    }
                }
            }
        }
        // Without a recognised device the result is {0, 0}, and callers do nothing with it.
        int[] retval = {devnum, devstate};
        return retval;
    }

    private void button_exec(button_info button) {
        // Run the first command (up to the first ';') and set the button on or off accordingly.
        String cmdline = button.cmd;
        String cmd = "";
        int cmdsep = 0;
        // The init command is the text before the first ';'. With no ';' the whole command line is
        // the init command.
        cmdsep = cmdline.indexOf(';');
        if (cmdsep < 0){
            cmdsep=cmdline.length();
        }
        cmd = cmdline.substring(0, cmdsep);
        int[] cmd_ret = exec_cmd(cmd);
        // Only LED commands with number > 0 and BUTTON commands set the shown state. The LED
        // message that follows uses the slot's own number: slot 0 with "LED1:state=on" sends
        // ":PLo00#".
        if(cmd_ret[0] >0){
            if(cmd_ret[1]!=0) {
                Button_on(button);
            } else {
                Button_off(button);
            }
        }
    }

    private void button_cmd(button_info button) {
        String cmdline = button.cmd;
        String cmd = "";
        int cmdsep = 0;
        cmdsep = cmdline.indexOf(';');
        if (cmdsep < 0){
            cmdsep=cmdline.length();
        }
        cmd = cmdline.substring(0, cmdsep);
    }
    /**
     * For a non-empty string the loop replaces the array with str.getBytes() on each pass, so the
     * result is the string's default-charset bytes. For an empty string the loop never runs and
     * the fresh 128-byte zero array is returned.
     */
    protected byte[] str_to_byte(String str){

        byte[] byte_array = new byte[128];
        for(int i=0;i<str.length();i++)
            byte_array = str.getBytes();
        return byte_array;
    }

    /**
     * Each call starts a thread that returns at once unless permission was granted and no
     * connection is open. It is called from the init loop and again from onStart on every return
     * to the foreground.
     */
    protected void start_connection() {
        // A one-element array lets the anonymous thread replace the socket, since captured locals
        // must be effectively final.
        BluetoothSocket[] BTSocket = new BluetoothSocket[1];
        Thread BTconnect = new Thread() {
            @Override
            public void run() {
                String BTDevice = "FreePlan2";
                if(!btconnection && btaccepted) {
                    OutputStream btcmd = null;
                    // Only already-paired devices are searched, matched by exact name; if none
                    // matches, btconnection stays false and the send loop is skipped.
                    Set<BluetoothDevice> pairedDevices = mBluetoothAdapter.getBondedDevices();
                    for (BluetoothDevice device1 : pairedDevices) {
                        String deviceName = device1.getName();
                        if (deviceName.equals(BTDevice)) {
                            int lpcnt = 0;
                            // Up to three attempts, each with a fresh socket and a 100 ms pause
                            // before connect. A failed socket is closed and cleared before the
                            // next try.
                            while (!btconnection && lpcnt < 3) {
                                try {
                                    BTSocket[0] = device1.createRfcommSocketToServiceRecord(java.util.UUID.fromString(UUID));

                                    lpcnt += 1;
                                    sleep(100);
                                    BTSocket[0].connect();
                                    BTSocket[0].getInputStream();
                                    btcmd = BTSocket[0].getOutputStream();
                                    btconnection = true;
                                } catch (IOException e) {
                                    try {
                                        BTSocket[0].close();
                                        BTSocket[0] = null;
                                    } catch (IOException ee) {
                                    }
                                } catch (InterruptedException e) {
                                }
                            }

                        }
                    }
                    int len = 0;
                    while (btconnection && !isDestroyed()) {
                        try {
                            String cmd;
                            // Taking and clearing the buffer under the same monitor as the
                            // synchronized bt_send keeps a command appended between the read and
                            // the clear from being lost.
                            synchronized (MainActivity.this) {
                                cmd = btsendstr;
                                btsendstr ="";
                            }
                            len = cmd.length();
                            if (len > 0) {

                                // Every queued command is written in one call. For example
                                // ":PLo00#:PLc16777215#" goes out as a single write.
                                btcmd.write(cmd.getBytes(), 0, len);


                            }
                            sleep(10);
                        } catch (IOException e) {
                            // Any write failure or interrupt ends the loop and closes the socket.
                            // A later onStart starts a new connection attempt.
                            btconnection = false;
                        } catch (InterruptedException e) {
                            btconnection = false;
                        }

                    }
                    btconnection = false;
                    try {
                        if (BTSocket[0] != null) {
                            BTSocket[0].close();
                        }
                    } catch (IOException e) {
                    }

                }

            }
        };

        BTconnect.start();
    }


    /**
     * Sets btanswered whatever the result, which releases the permission wait in the init loop;
     * grant status is read again afterwards.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        btanswered = true;
    }

    protected void onStart() {
        super.onStart();
        start_connection();
    }

    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
    }

    public void onAttachedToWindow() {
        super.onAttachedToWindow();
    }

    /**
     * Reapplies sticky immersive full-screen on each resume because the system may clear these
     * flags while the activity is in the background.
     */
    protected void onResume() {
        super.onResume();
        View decorView = getWindow().getDecorView();
        int uiOptions = View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_FULLSCREEN;

        decorView.setSystemUiVisibility(uiOptions);
    }

    /**
     * Linear search over slots 0 to maxbutton by number; returns null when no slot matches. Filled
     * slots must already exist, or the lookup of buttons[cnt] fails.
     */
    public button_info find_button(int Led){
        // Find button by number (LED number)
        boolean found = false;
        int cnt =0;
        button_info btn = new button_info();
        while(!found) {
            if (buttons[cnt].number == Led) {
                btn = buttons[cnt];
                found =true;
            }
            cnt++;
            if(!found && cnt > maxbutton){
                found =true;
                btn=null;
            }
        }
        return btn;
    }

    /**
     * Same search keyed on the view resource Id, used to map a clicked view back to its slot;
     * returns null for a view outside slots 0 to maxbutton.
     */
    public button_info get_btn_info(int Id){
        // Find button by Id (resourceId)
        boolean found = false;
        button_info btn = new button_info();
        int cnt =0;

        while(!found) {
            if (buttons[cnt].Id == Id) {
                btn = buttons[cnt];
                found =true;
            }
            cnt++;
            if(!found && cnt > maxbutton){
                found =true;
                btn=null;
            }
        }
        return btn;
    }

    /**
     * Only appends to the buffer, so it never blocks on Bluetooth. Without a connection, commands
     * pile up until a connection thread drains them.
     */
    synchronized void bt_send(String cmd){
        btsendstr += cmd;
    }

    /**
     * The number is zero-padded to two digits: 3 gives ":PLo03#", and 12 gives ":PLo12#".
     */
    public void Led_on(int number){
        bt_send(String.format(":PLo%02d#",number));

    }

    public void Led_off(int number){
        bt_send(String.format(":PLf%02d#",number));
    }

    /**
     * The value is zero-padded to eight digits: 255 gives ":PLc00000255#".
     */
    public void Led_color(int color){
        bt_send(String.format(":PLc%08d#",color));
    }

    /**
     * Changes the button's colors and state and tells the device to switch on the LED with the
     * button's slot number.
     */
    public void Button_on(button_info button){
        button.btn.setBackgroundColor(getResources().getColor(R.color.Dark_Red));
        button.btn.setTextColor(getResources().getColor(R.color.black));
        button.state=true;
        Led_on(button.number);
    }

    public void Button_off(button_info button){
        button.btn.setBackgroundColor(getResources().getColor(R.color.black));
        button.btn.setTextColor(getResources().getColor(R.color.Text_Red));
        button.state=false;
        Led_off(button.number);
    }

    /**
     * Flips the state using the stored flag, not the button's colors.
     */
    public void Button_toggle(button_info button){
        if(button.state) {
            Button_off(button);

        } else {
            Button_on(button);
        }
    }


    /**
     * A click runs the commands after the first ';'. If a ';' exists but nothing follows it, the
     * clicked button toggles. With no ';' at all, the button toggles unless disabled. Example:
     * "LED3:state=on;button2:state=toggle" toggles slot 2 on click, and the clicked button itself
     * stays unchanged.
     */
    public void onButtonClick(View view){
        String partcmd = "";
        int cmdsep;
        int Id;
        button_info btn, btn2;
        Id = view.getId();
        btn = get_btn_info(Id);
        int pastinit = btn.cmd.indexOf(';');
        if (pastinit < 0){
            pastinit=btn.cmd.length();
        }
        if (pastinit < btn.cmd.length()) {
            String cmd = btn.cmd.substring(btn.cmd.indexOf(';')+1);
            if (cmd.length() > 0){
                // Each ';'-separated part goes through exec_cmd. LED parts still send their color
                // here, but only BUTTON results (>= 100) change a button.
                while (cmd.length() > 0) {
                    cmdsep = cmd.indexOf(';');
                    if (cmdsep < 0) {
                        cmdsep = cmd.length();
                    }

                    partcmd = cmd.substring(0, cmdsep);

                    int[] cmd_ret = exec_cmd(partcmd);
                    if(cmd_ret[0] >= 100) {
                        // The number after BUTTON is used directly as an array index, so "button0"
                        // is slot 0 whatever page is shown.
                        btn2 = buttons[cmd_ret[0]-100];
                        // 1 means on, 0 means off, and -1 (toggle) reaches the last branch.
                        if(cmd_ret[1] == 1) {
                            Button_on(btn2);
                        } else if(cmd_ret[1] == 0) {
                            Button_off(btn2);
                        } else {
                            Button_toggle(btn2);
                        }
                    }
                    if (cmdsep < cmd.length()) {
                        cmd = cmd.substring(cmdsep+1);
                    } else {
                        cmd = "";
                    }
                }} else {
                Button_toggle(btn);
            }
        }else {
            // A disabled slot ignores plain clicks; dis is set for hidden slots and by the long
            // press on slot 0.
            if(btn.dis) {

            } else {
                Button_toggle(btn);
            }
        }
    }

    /**
     * Toggles the stars output, inverting the button colors and sending ":PSo#" for on and ":PSf#"
     * for off.
     */
    public void onStarClick(View view){
        Button btn = findViewById(R.id.b_stars);
        if(Star_state) {
            btn.setBackgroundColor(getResources().getColor(R.color.black));
            btn.setTextColor(getResources().getColor(R.color.Text_Red));
            Star_state=false;
            bt_send(":PSf#");
        } else {
            btn.setBackgroundColor(getResources().getColor(R.color.Dark_Red));
            btn.setTextColor(getResources().getColor(R.color.black));
            Star_state=true;
            bt_send(":PSo#");
        }
    }

    /**
     * Same pattern for the planets output with ":PPo#" and ":PPf#".
     */
    public void onPlanetClick(View view){
        Button btn = findViewById(R.id.b_planets);
        if(Planet_state) {
            btn.setBackgroundColor(getResources().getColor(R.color.black));
            btn.setTextColor(getResources().getColor(R.color.Text_Red));
            Planet_state=false;
            bt_send(":PPf#");
        } else {
            btn.setBackgroundColor(getResources().getColor(R.color.Dark_Red));
            btn.setTextColor(getResources().getColor(R.color.black));
            Planet_state=true;
            bt_send(":PPo#");
        }
    }

    /**
     * Reloads the whole file, because load_file rebuilds the slots and navigation buttons from
     * scratch for the new shown_page.
     */
    public void onPrevClick(View view){
        shown_page--;
        load_file(button_uri);
    }

    public void onNextClick(View view){
        shown_page++;
        load_file(button_uri);
    }

    public void onPageClick(View view){
    }

    /**
     * Registered in a field initializer so registration happens during construction, before the
     * activity starts, as the AndroidX result API requires.
     */
    ActivityResultLauncher<Intent> mActivityLauncher = registerForActivityResult(
            new ActivityResultContracts.StartActivityForResult(),
            new ActivityResultCallback<ActivityResult>() {
                @Override
                public void onActivityResult(ActivityResult result) {
                    if (result.getResultCode() == Activity.RESULT_OK) {
                        // There are no request codes
                        Intent data = result.getData();
                        Uri uri = data.getData();
                        BUTTON_FILE = uri.toString();
                        SharedPreferences prefs = getSharedPreferences(PREF_FILE_NAME, MODE_PRIVATE);
                        // Persisting the URI lets the init loop and later launches find the same
                        // file; the page resets to 1 because the new file may have fewer pages.
                        prefs.edit().putString("buttonfile", uri.toString()).apply();
                        shown_page = 1;
                        load_file(uri);
                    }
                }

            });

    /**
     * Flips the planet direction and resends the current speed at once. The sign comes from the
     * button's new label, so progress 40 after a flip to '-' sends ":PMp-00040#".
     */
    public void onPlanetDirectionClick(View view){
        SeekBar planets = findViewById(R.id.seekBar);
        Button btn = findViewById(R.id.b_planet_dir);
        if(Planet_Dir) {
            btn.setText("-");
            Planet_Dir=false;
        } else {
            btn.setText("+");
            Planet_Dir=true;
        }
        bt_send(String.format(":PMp%s%05d#", btn.getText(),planets.getProgress()));
    }

    /**
     * Same as the planet version for the stars motor, sending the ":PMs" prefix with the new sign
     * and the current progress.
     */
    public void onStarDirectionClick(View view){
        SeekBar stars = findViewById(R.id.seekBar2);
        Button btn = findViewById(R.id.b_stars_dir);
        if(Star_Dir) {
            btn.setText("-");
            Star_Dir=false;
        } else {
            btn.setText("+");
            Star_Dir=true;
        }
        bt_send(String.format(":PMs%s%05d#", btn.getText(),stars.getProgress()));
    }


}
