/*
 * Holds one screen button with its id, label, command text, state flags and number.
 */
package com.example.freeplan2;

import android.widget.Button;

public class button_info {
    public int Id;
    public Button btn;
    public String name;
    public String cmd = "";
    public boolean state = false;
    public boolean dis = false;
    public int number;
}
