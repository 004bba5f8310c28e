/*
 * Checks the operation screen's value handling without a network: the multi-choice encoding, the
 * seconds-to-clock formatting and, for each ui type, how a row is rendered and what it writes
 * back. Recorder replaces writeValue so writes are kept as "addr=value" strings instead of being
 * sent. The renderer test loads one group of fifteen items from a JSON cursor, checks each row's
 * subtitle, opens each dialog-backed row and presses OK unchanged, and expects each to write back
 * the value it read.
 */
package com.ixrario.aqnet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.database.MatrixCursor;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.SwitchCompat;
import android.view.View;
import android.widget.EditText;
import android.widget.RadioGroup;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class OperationRulesTest {

    /** The operation screen with its titles, recording what the renderers write. */
    public static class Recorder extends OperationFragment {
        /**
         * Writes in the order they happen, e.g. "4=0".
         */
        final List<String> written = new ArrayList<>();

        @Override
        protected void writeValue(int addr, Object value) {
            written.add(addr + "=" + value);
        }
    }

    @Test
    public void multiChoiceEncodesCheckedItemsPaddedToDecodedLength() {
        MultiChoiceDialogFragment dialog = new MultiChoiceDialogFragment();
        dialog.setItems(new String[]{"a", "b", "c"});
        // Five digits decoded for three items; both encode calls return exactly the last decoded
        // string, so its length is kept rather than cut to the item count.
        dialog.decode("01000");
        assertEquals("01000", dialog.encode(null));
        dialog.decode("101");
        assertEquals("101", dialog.encode(new boolean[3]));
    }

    @Test
    public void formatTimeShowsSecondsAsClockTime() {
        Recorder f = new Recorder();
        assertEquals("00:00:00", f.formatTime(0));
        // 3725 s is 1 h (3600) plus 2 min (120) plus 5 s.
        assertEquals("01:02:05", f.formatTime(3725));
        assertEquals("23:59:59", f.formatTime(86399));
    }

    @Test
    public void eachRendererWritesBackTheValueItRead() throws Exception {
        FragmentActivity host = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        Recorder f = new Recorder();
        Bundle args = new Bundle();
        args.putString("_siteid", "20160002");
        f.setArguments(args);
        // Added into the content view so the fragment gets a view to hold the rows.
        host.getSupportFragmentManager().beginTransaction().add(android.R.id.content, f).commit();
        host.getSupportFragmentManager().executePendingTransactions();
        // Status and on/off rows take their "on" and "off" titles from here, so S with value 1
        // reads "On".
        f.titleResIds.put("on", R.string.title_status_on);
        f.titleResIds.put("off", R.string.title_status_off);
        String hours = "01000000000000000000000100000000";
        MatrixCursor cursor = new MatrixCursor(new String[]{"_data"});
        cursor.addRow(new Object[]{"{'key':'communication','items':["
                + "{'key':'T','addr':1,'value':3725,'ui':{'type':'time_selector'}},"
                + "{'key':'PRO_COMMNUNICATION_TYPE','addr':2,'value':1,'ui':{'type':'single_choice','items':['schedule','periodic']}},"
                + "{'key':'V','addr':3,'value':30,'ui':{'type':'single_choice_by_value','items':[10,30,60],'unit':'seconds'}},"
                + "{'key':'O','addr':4,'value':2,'ui':{'type':'onoff'}},"
                + "{'key':'S','addr':5,'value':1,'ui':{'type':'status'}},"
                + "{'key':'H','addr':6,'value':'" + hours + "','ui':{'type':'hourly_selector'}},"
                + "{'key':'B','addr':7,'value':1,'ui':{'type':'toggle_button','items':['off','on']}},"
                + "{'key':'M','addr':8,'value':'01100','ui':{'type':'multiple_choice','items':['high','low','slope']}},"
                + "{'key':'I','addr':9,'value':5,'ui':{'type':'input_integer','min':0,'max':10,'unit':'ms'}},"
                + "{'key':'F','addr':10,'value':0.5,'ui':{'type':'input_float','unit':{'name':'%','factor':100}}},"
                + "{'key':'V2','addr':11,'value':10,'ui':{'type':'single_choice_by_value_alternative','items':[10],'unit':'x'}},"
                + "{'key':'M2','addr':12,'value':'1','ui':{'type':'multiple_choice_4','items':['a']}},"
                + "{'key':'I2','addr':13,'value':7,'ui':{'type':'input_integer_alternative','min':0,'max':9,'unit':'y'}},"
                + "{'key':'F2','addr':14,'value':2,'ui':{'type':'input_float_alternative','unit':{'name':'z','factor':1}}},"
                + "{'key':'X','addr':15,'value':1,'ui':{'type':'unknown'}}]}"});
        // Renders row 0 of the cursor: one titled group with one row per known ui type, and none
        // for type unknown.
        f.loadItems(cursor, 0);
        View page = f.getView();

        assertEquals("Communication", ((TextView) page.findViewWithTag("communication")).getText().toString());
        assertEquals("T", ((TextView) page.findViewWithTag("T").findViewById(R.id.title)).getText().toString());
        assertEquals("01:02:05", ControlTest.subtitle(page, "T"));
        assertEquals("Periodic", ControlTest.subtitle(page, "PRO_COMMNUNICATION_TYPE"));
        // The unit "seconds" is shown as "s".
        assertEquals("30 s", ControlTest.subtitle(page, "V"));
        assertEquals("On", ControlTest.subtitle(page, "S"));
        assertEquals("5 ms", ControlTest.subtitle(page, "I"));
        // A float shows scaled by its unit factor: 0.5 × 100 gives "50.0 %", and with factor 1 the
        // value 2 gives "2.0 z".
        assertEquals("50.0 %", ControlTest.subtitle(page, "F"));
        assertEquals("10 x", ControlTest.subtitle(page, "V2"));
        assertEquals("7 y", ControlTest.subtitle(page, "I2"));
        assertEquals("2.0 z", ControlTest.subtitle(page, "F2"));
        assertNull(page.findViewWithTag("X"));

        // Each of these rows opens a dialog, and OK without edits must write the read value back.
        for (String key : new String[]{"T", "PRO_COMMNUNICATION_TYPE", "V", "H", "M", "I", "F", "V2", "M2", "I2", "F2"}) {
            AlertDialog dialog = ControlTest.open(page, key);
            if (key.startsWith("F")) {
                // The float dialog starts from the scaled number, e.g. "50.0" for F, yet OK writes
                // the unscaled 0.5.
                assertEquals(ControlTest.subtitle(page, key).split(" ")[0], ((EditText) dialog.findViewById(R.id.inputer)).getText().toString());
            }
            ControlTest.press(dialog, AlertDialog.BUTTON_POSITIVE);
        }
        ((SwitchCompat) page.findViewWithTag("O").findViewById(R.id.onoff)).toggle();
        ((RadioGroup) page.findViewWithTag("B").findViewById(R.id.radio)).getChildAt(0).performClick();
        // Dialog writes come in loop order, then the switch and the radio: O read 2 and toggles to
        // 0, B picks item 0. F2 is written as 2.0 though read as 2.
        assertEquals(Arrays.asList("1=3725", "2=1", "3=30", "6=" + hours, "8=01100", "9=5", "10=0.5",
                "11=10", "12=1", "13=7", "14=2.0", "4=0", "7=0"), f.written);

        // Cleared so only the writes that follow are checked.
        f.written.clear();
        AlertDialog dialog = ControlTest.open(page, "F");
        ((EditText) dialog.findViewById(R.id.inputer)).setText("");
        ControlTest.press(dialog, AlertDialog.BUTTON_POSITIVE); // not a number: nothing is written
        f.loadItems(cursor, 0); // a data reload renders the rows again, without a user's change
        assertEquals(Arrays.asList(), f.written);
    }
}
