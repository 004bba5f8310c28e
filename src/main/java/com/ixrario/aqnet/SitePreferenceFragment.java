/*
 * Builds a vertical list of editable device settings from JSON rows of a cursor and sends each
 * edit back through the abstract writeValue with the item's addr. loadItems reads one JSON group
 * per row, shows the group key as a header, then hands each item to the renderer registered under
 * its ui.type in onCreate. Every renderer finds or creates its row view through getItemView, keyed
 * by the item key, so reloading updates the same views instead of adding new ones. Titles and
 * labels go through getTitleResId and fall back to the raw text when no resource is mapped. The
 * container and empty views are bound in onViewCreated, which runs before onStart starts loading,
 * so they are set before any rendering happens.
 */
package com.ixrario.aqnet;

import android.database.Cursor;
import android.os.Bundle;
import android.support.v7.widget.SwitchCompat;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

import lib.json.JsonArray;
import lib.json.JsonException;
import lib.json.JsonObject;

public abstract class SitePreferenceFragment extends SiteEntityLoaderFragment {

    /**
     * Used as the log tag by every renderer and by loadItems.
     */
    private static String TAG = "SitePreferenceFragment";

    /**
     * Called from the dialog and switch callbacks once the user picks a new value, with the item's
     * addr and a String, Integer or Float value depending on the renderer.
     */
    protected abstract void writeValue(int addr, Object value);

    /**
     * Maps a key or label to a string resource, and getTitleResId looks keys up here; when a key
     * is absent, callers show the key text itself.
     */
    protected Map<String, Integer> titleResIds = new HashMap<>();
    /**
     * Keyed by the ui.type string of an item and filled in onCreate, where several type strings
     * point to the same renderer.
     */
    protected Map<String, ItemRenderer> renderers = new HashMap<>();
    protected Map<Integer, String> valueLabels = new HashMap<>();

    /**
     * Opens a multi-choice dialog over the fixed hourly_entities resource array; the dialog
     * decodes the stored string value into its initial selection, and the text it returns is
     * written unchanged.
     */
    ItemRenderer hourlyRenderer = new ItemRenderer() {
        @Override
        public void render(final JsonObject item) {
            String key = item.getString("key");
            int resId = getTitleResId(key);
            String title = resId == -1 ? key : SitePreferenceFragment.this.getString(resId);
            // Reuses the view already tagged with this key if one exists, so a reload updates the
            // row rather than adding a second one.
            View v = getItemView(key, R.layout.listviewitem_operation_simple);
            ((TextView) v.findViewById(R.id.title)).setText(title);
            // Captured at render time, so every dialog opened from this row starts from this value
            // until the list is rendered again.
            final String value = item.getString("value");
            final int addr = item.getInt("addr");
            v.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    final MultiChoiceDialogFragment dialog = new MultiChoiceDialogFragment();
                    dialog.setTitle(title);
                    dialog.setItems(SitePreferenceFragment.this.getResources().getStringArray(R.array.hourly_entities));
                    dialog.decode(value);
                    dialog.setListener(new MultiChoiceDialogFragment.SelectionListener() {
                        @Override
                        public void onSelected(String text) {
                            Log.d(TAG, "new hour " + text);
                            writeValue(addr, text);
                        }
                    });
                    dialog.show(getFragmentManager(), "hourly_selector");
                }
            });
        }
    };

    /**
     * Works like the hourly renderer, except that the choices come from ui.items of the item
     * itself, and each label is resolved through getTitleResId.
     */
    ItemRenderer multipleChoiceRenderer = new ItemRenderer() {
        @Override
        public void render(final JsonObject item) {
            String key = item.getString("key");
            int resId = getTitleResId(key);
            String title = resId == -1 ? key : SitePreferenceFragment.this.getString(resId);
            View v = getItemView(key, R.layout.listviewitem_operation_simple);
            ((TextView) v.findViewById(R.id.title)).setText(title);
            final String value = item.getString("value");
            final int addr = item.getInt("addr");
            JsonArray items = item.getJsonObject("ui").getJsonArray("items");
            // Labels are resolved once per render and shared by every click on the row.
            final String[] entries = new String[items.length()];
            for (int i = 0; i < entries.length; ++i) {
                String label = items.getString(i);
                resId = getTitleResId(label);
                entries[i] = resId == -1 ? label : SitePreferenceFragment.this.getString(resId);
            }
            v.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    final MultiChoiceDialogFragment dialog = new MultiChoiceDialogFragment();
                    dialog.setTitle(title);
                    dialog.setItems(entries);
                    dialog.decode(value);
                    dialog.setListener(new MultiChoiceDialogFragment.SelectionListener() {
                        @Override
                        public void onSelected(String text) {
                            Log.d(TAG, "new multiple choice " + text);
                            writeValue(addr, text);
                        }
                    });
                    dialog.show(getFragmentManager(), "multiple_choice");
                }
            });
        }
    };

    /**
     * Shows the value as a switch, where any value greater than zero counts as on, and writes 1 or
     * 0 when the user toggles it.
     */
    ItemRenderer onOffRenderer = new ItemRenderer() {
        @Override
        public void render(JsonObject item) {
            String key = item.getString("key");
            int resId = getTitleResId(key);
            String title = resId == -1 ? key : SitePreferenceFragment.this.getString(resId);
            View v = getItemView(key, R.layout.listviewitem_operation_onoff);
            ((TextView) v.findViewById(R.id.title)).setText(title);
            boolean checked = item.getInt("value") > 0;
            final int addr = item.getInt("addr");
            SwitchCompat sw = (SwitchCompat) v.findViewById(R.id.onoff);
            // Clearing the listener first keeps setChecked from firing the old listener, which
            // would write the restored state straight back to the device.
            sw.setOnCheckedChangeListener(null);
            sw.setChecked(checked);
            sw.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    Log.d(TAG, "new switch " + isChecked);
                    writeValue(addr, isChecked ? 1 : 0);
                }
            });
        }
    };

    /**
     * Display only: it sets the subtitle from whether the value is greater than zero and attaches
     * no click handler, so nothing is written.
     */
    ItemRenderer statusRenderer = new ItemRenderer() {
        @Override
        public void render(JsonObject item) {
            String key = item.getString("key");
            int resId = getTitleResId(key);
            String title = resId == -1 ? key : SitePreferenceFragment.this.getString(resId);
            View v = getItemView(key, R.layout.listviewitem_operation_simple);
            ((TextView) v.findViewById(R.id.title)).setText(title);
            boolean isOn = item.getInt("value") > 0;
            String status = isOn ? "on" : "off";
            ((TextView) v.findViewById(R.id.subtitle)).setText(getTitleResId(status));
        }
    };

    /**
     * The value is the index of the selected item.
     */
    ItemRenderer singleChoiceRenderer = new ItemRenderer() {
        // The value is used directly as an index into labels, so it has to be -1 or lie within the
        // bounds of ui.items.
        @Override
        public void render(final JsonObject item) {
            final String key = item.getString("key");
            int resId = getTitleResId(key);
            final String title = resId == -1 ? key : SitePreferenceFragment.this.getString(resId);
            View v = getItemView(key, R.layout.listviewitem_operation_simple);
            ((TextView) v.findViewById(R.id.title)).setText(title);
            final int addr = item.getInt("addr");
            final int value = item.getInt("value");
            JsonArray items = item.getJsonObject("ui").getJsonArray("items");
            final String[] labels = new String[items.length()];
            for (int i = 0; i < items.length(); i++) {
                int labelId = getTitleResId(items.getString(i));
                labels[i] = labelId == -1 ? items.getString(i) : SitePreferenceFragment.this.getString(labelId);
            }
            final TextView subtitle = ((TextView) v.findViewById(R.id.subtitle));
            // With -1 the subtitle is left unchanged, so a reused row keeps whatever text it
            // showed before.
            if (value != -1) {
                subtitle.setText(labels[value]);
            }
            v.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    final SingleChoiceDialog dialog = new SingleChoiceDialog();
                    dialog.setTitle(title);
                    dialog.setItems(labels);
                    // The dialog opens on the stored index, not on the last choice made, because
                    // value is captured at render time.
                    dialog.setSelected(value);
                    dialog.setListener(new SingleChoiceDialog.SingleChoiceListener() {
                        @Override
                        public void onChoice(int choice) {
                            // The subtitle is updated right away, before the write, so the row
                            // shows the choice without waiting for a reload.
                            subtitle.setText(labels[choice]);
                            Log.d(TAG, "new single choice " + choice);
                            writeValue(addr, choice);
                        }
                    });
                    dialog.show(getFragmentManager(), "singlechoicebyvalue");
                }
            });
        }
    };

    /**
     * The value is matched against the item values; the chosen item value is written back.
     */
    ItemRenderer singleChoiceByValueRenderer = new ItemRenderer() {
        // For example, with items [10, 20, 30] and value 20, the loop sets selected to 1 and the
        // subtitle shows "20" followed by the resolved unit; choosing index 2 writes the string
        // "30".
        @Override
        public void render(final JsonObject item) {
            final String key = item.getString("key");
            int resId = getTitleResId(key);
            final String title = resId == -1 ? key : SitePreferenceFragment.this.getString(resId);
            View v = getItemView(key, R.layout.listviewitem_operation_simple);
            ((TextView) v.findViewById(R.id.title)).setText(title);
            final int addr = item.getInt("addr");
            final int value = item.getInt("value");
            JsonArray items = item.getJsonObject("ui").getJsonArray("items");
            // The unit is resolved through getTitleResId like any other label and is added to
            // every choice label.
            String unit = item.getJsonObject("ui").getString("unit");
            resId = getTitleResId(unit);
            unit = resId == -1 ? unit : SitePreferenceFragment.this.getString(resId);
            final String[] labels = new String[items.length()];
            final String[] values = new String[items.length()];
            int tmpSelected = -1;
            for (int i = 0; i < items.length(); i++) {
                // Items are compared as integers while being kept as strings; when several items
                // match, the last match wins, and when none match selected stays -1 and the dialog
                // gets -1.
                if (value == items.getInt(i)) {
                    tmpSelected = i;
                }
                labels[i] = items.getString(i) + " " + unit;
                // The raw item string, without the unit, is what gets written back, so a String
                // value reaches writeValue.
                values[i] = items.getString(i);
            }
            final int selected = tmpSelected;
            final TextView subtitle = ((TextView) v.findViewById(R.id.subtitle));
            if (selected != -1) {
                subtitle.setText(labels[selected]);
            }
            v.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    final SingleChoiceDialog dialog = new SingleChoiceDialog();
                    dialog.setTitle(title);
                    dialog.setItems(labels);
                    dialog.setSelected(selected);
                    dialog.setListener(new SingleChoiceDialog.SingleChoiceListener() {
                        @Override
                        public void onChoice(int choice) {
                            subtitle.setText(labels[choice]);
                            Log.d(TAG, "new single choice " + choice);
                            writeValue(addr, values[choice]);
                        }
                    });
                    dialog.show(getFragmentManager(), "singlechoicebyvalue");
                }
            });
        }
    };

    /**
     * The value is a time span in seconds.
     */
    ItemRenderer timeSpanRenderer = new ItemRenderer() {
        // Shows the value as a clock-style duration through formatTime and writes the new number
        // of seconds picked in TimeSpanPickerDialog.
        @Override
        public void render(final JsonObject item) {
            String key = item.getString("key");
            int resId = getTitleResId(key);
            final String title = resId == -1 ? key : SitePreferenceFragment.this.getString(resId);
            View v = getItemView(key, R.layout.listviewitem_operation_simple);
            ((TextView) v.findViewById(R.id.title)).setText(title);
            final int seconds = item.getInt("value");
            final int addr = item.getInt("addr");
            final TextView subtitle = ((TextView) v.findViewById(R.id.subtitle));
            // For example, 3725 seconds is shown as 01:02:05.
            subtitle.setText(formatTime(seconds));
            v.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    final TimeSpanPickerDialog dialog = new TimeSpanPickerDialog();
                    dialog.setTitle(title);
                    dialog.setSeconds(seconds);
                    dialog.setListener(new TimeSpanPickerDialog.OnTimeSpanSetListener() {
                        @Override
                        public void onTimeSpanSet(int newSeconds) {
                            subtitle.setText(formatTime(newSeconds));
                            Log.d(TAG, "new second " + newSeconds);
                            writeValue(addr, newSeconds);
                        }
                    });
                    dialog.show(getFragmentManager(), "timespanpickup");
                }
            });
        }
    };

    /**
     * Integer value bounded by the min and max of the ui description.
     */
    ItemRenderer integerRenderer = new ItemRenderer() {
        // The picker is bounded by ui.min and ui.max and writes the int it returns; the subtitle
        // shows the number followed by the resolved unit.
        @Override
        public void render(JsonObject item) {
            String key = item.getString("key");
            int resId = getTitleResId(key);
            final String title = resId == -1 ? key : SitePreferenceFragment.this.getString(resId);
            View v = getItemView(key, R.layout.listviewitem_operation_simple);
            ((TextView) v.findViewById(R.id.title)).setText(title);
            final int value = item.getInt("value");
            final int max = item.getJsonObject("ui").getInt("max");
            final int min = item.getJsonObject("ui").getInt("min");
            String tmpUnit = item.getJsonObject("ui").getString("unit");
            resId = getTitleResId(tmpUnit);
            tmpUnit = resId == -1 ? tmpUnit : SitePreferenceFragment.this.getString(resId);
            final String unit = tmpUnit;
            final int addr = item.getInt("addr");
            final TextView subtitle = ((TextView) v.findViewById(R.id.subtitle));
            subtitle.setText(String.valueOf(value) + " " + unit);
            v.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    final IntPickerDialog dialog = new IntPickerDialog();
                    dialog.setTitle(title);
                    // The value is set before the bounds, in this order, and the dialog starts
                    // from the value captured at render time.
                    dialog.setValue(value);
                    dialog.setMaxValue(max);
                    dialog.setMinValue(min);

                    dialog.setListener(new IntPickerDialog.IntPickerListener() {
                        @Override
                        public void onValueSet(int value) {
                            subtitle.setText(String.valueOf(value) + " " + unit);
                            Log.d(TAG, "new number " + value);
                            writeValue(addr, value);
                        }
                    });
                    dialog.show(getFragmentManager(), "numberpickup");
                }
            });
        }
    };

    /**
     * Float value, displayed scaled by the unit factor.
     */
    ItemRenderer floatRenderer = new ItemRenderer() {
        // The stored value is multiplied by the factor for display and divided by it for writing;
        // for example, a stored 0.5 with factor 100 shows 50.0, and an entry of 75 writes 0.75.
        @Override
        public void render(JsonObject item) {
            String key = item.getString("key");
            int resId = getTitleResId(key);
            final String title = resId == -1 ? key : SitePreferenceFragment.this.getString(resId);
            View v = getItemView(key, R.layout.listviewitem_operation_simple);
            ((TextView) v.findViewById(R.id.title)).setText(title);
            final float value = (float) item.getDouble("value");
            // Unlike the other renderers, unit here is an object holding name and factor, and the
            // name is shown as given, without resource lookup.
            final String unit = item.getJsonObject("ui").getJsonObject("unit").getString("name");
            final float factor = (float) item.getJsonObject("ui").getJsonObject("unit").getDouble("factor");
            final int addr = item.getInt("addr");
            final TextView subtitle = ((TextView) v.findViewById(R.id.subtitle));
            subtitle.setText(String.valueOf(value * factor) + " " + unit);
            v.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    final FloatInputDialog dialog = new FloatInputDialog();
                    dialog.setTitle(title);
                    dialog.setValue(value * factor);
                    dialog.setListener(new FloatInputDialog.FloatInputListener() {
                        @Override
                        public void onValueSet(float value) {
                            // The entered value is already in display units, so it is shown as is,
                            // without multiplying by the factor again.
                            subtitle.setText(String.valueOf(value) + " " + unit);
                            Log.d(TAG, "new number " + value);
                            writeValue(addr, value / factor);
                        }
                    });
                    dialog.show(getFragmentManager(), "numberinputer");
                }
            });
        }
    };

    /**
     * Draws one radio button for each entry in ui.items, checks the one at the stored index, and
     * writes the index the user picks.
     */
    ItemRenderer toggleButtonRenderer = new ItemRenderer() {
        @Override
        public void render(JsonObject item) {
            String key = item.getString("key");
            int resId = getTitleResId(key);
            String title = resId == -1 ? key : SitePreferenceFragment.this.getString(resId);
            View v = getItemView(key, R.layout.listviewitem_operation_toggle_buttons);
            ((TextView) v.findViewById(R.id.title)).setText(title);
            final int index = item.getInt("value");
            final int addr = item.getInt("addr");
            RadioGroup group = (RadioGroup) v.findViewById(R.id.radio);
            LayoutInflater inflater = getLayoutInflater(Bundle.EMPTY);
            JsonArray items = item.getJsonObject("ui").getJsonArray("items");
            // The group is reused across renders, so buttons are added or removed until their
            // count equals the item count; for example, 5 buttons and 3 items leave the first 3.
            while (group.getChildCount() < items.length()) {
                RadioButton radio = (RadioButton) inflater.inflate(R.layout.radiobutton_status, group, false);
                radio.setId(group.getChildCount());
                group.addView(radio);
            }
            while (group.getChildCount() > items.length()) {
                group.removeViewAt(group.getChildCount() - 1);
            }
            // A listener left from an earlier render is removed before the state is restored.
            group.setOnCheckedChangeListener(null);
            for (int i = 0; i < items.length(); i++) {
                RadioButton radio = (RadioButton) group.getChildAt(i);
                // Each button's id is set to its index, so the checkedId passed to the listener is
                // the item index that gets written.
                radio.setId(i);
                String status = items.getString(i);
                resId = getTitleResId(status);
                radio.setText(resId == -1 ? status : SitePreferenceFragment.this.getString(resId));
                radio.setChecked(i == index);
            }
            // This listener is set after the buttons are checked, so restoring the state does not
            // report to it.
            group.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(RadioGroup group, int checkedId) {
                    Log.d(TAG, "new toggle " + checkedId);
                    writeValue(addr, checkedId);
                }
            });
        }
    };


    /**
     * Returns -1 for a key that is absent from titleResIds, and every caller treats -1 as meaning
     * it should use the raw text.
     */
    protected int getTitleResId(String key) {
        return titleResIds.containsKey(key) ? titleResIds.get(key) : -1;
    }

    /**
     * Renders one item JSON object into the container, and dispatchItem chooses the
     * implementation.
     */
    public interface ItemRenderer {
        void render(JsonObject item);
    }

    /**
     * Set in onViewCreated, and every row view, divider and group header is added to it.
     */
    private LinearLayout container;
    private View emptyView;

    /**
     * Looks up an existing row by its tag, and only when none is found inflates a divider and then
     * the given layout, tags the new view with key and adds both in that order. Group keys and
     * item keys share the same tag space. When the view already exists, the layout argument is
     * ignored.
     */
    protected View getItemView(String key, int layout) {
        View item = container.findViewWithTag(key);
        if (item == null) {
            LayoutInflater inflater = getLayoutInflater(Bundle.EMPTY);
            View divider = inflater.inflate(R.layout.listviewitem_divider, container, false);
            container.addView(divider);
            item = inflater.inflate(layout, container, false);
            item.setTag(key);
            container.addView(item);
        }
        return item;
    }

    /**
     * Formats the seconds as a UTC time of day, so spans of 24 hours or more wrap around, for
     * example 90000 seconds shows 01:00:00.
     */
    protected String formatTime(int time) {
        // A new formatter is created on every call because SimpleDateFormat keeps mutable state.
        SimpleDateFormat sdf = new SimpleDateFormat("HH:mm:ss", Locale.getDefault());
        sdf.setTimeZone(TimeZone.getTimeZone("GMT"));
        return sdf.format(new Date(time * 1000));
    }

    @Override
    protected void onCursorLoaded(Cursor data) {
        if (data == null || !data.moveToFirst()) {
            emptyView.setVisibility(View.VISIBLE);
            container.setVisibility(View.GONE);
        } else {
            emptyView.setVisibility(View.GONE);
            container.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Reads the JSON at the given column for every row. Each row is a group whose key becomes a
     * header, and each of its items is routed by ui.type. A row whose JSON cannot be parsed is
     * logged and skipped, and the loop goes on to the next row.
     */
    protected void loadItems(Cursor data, int index) {
        if (data != null && data.moveToFirst()) {
            do {
                String json = data.getString(index);
                JsonObject group = null;
                try {
                    group = new JsonObject(json);
                    Log.d(TAG, group.toString());
                    String key = group.getString("key");
                    int resId = getTitleResId(key);
                    String subtitle = resId == -1 ? key : getString(resId);
                    setItemSubtitle(key, subtitle);
                    // The continue jumps to the moveToNext check, so a group with no items still
                    // gets its header and the loop moves to the next row.
                    if (!group.has("items"))
                        continue;

                    JsonArray items = group.getJsonArray("items");
                    for (int i = 0; i < items.length(); i++) {
                        JsonObject item = items.getJsonObject(i);
                        // Stays null when the item has no ui object or no type, and dispatchItem
                        // then ignores the item.
                        String renderer = null;
                        if (item.has("ui")) {
                            JsonObject ui = item.getJsonObject("ui");
                            if (ui.has("type")) {
                                renderer = ui.getString("type");
                            }
                        }
                        dispatchItem(renderer, item);
                    }
                } catch (JsonException e) {
                    e.printStackTrace();
                }
            } while (data.moveToNext());
        }
    }

    /**
     * An unknown or null renderer name is ignored, so items with an unregistered type never get a
     * row.
     */
    protected void dispatchItem(String renderer, JsonObject item) {
        if (renderers.containsKey(renderer))
            renderers.get(renderer).render(item);
    }

    /**
     * The group header uses the same find-or-create path as the items, so a header is created only
     * once for each group key.
     */
    protected void setItemSubtitle(String key, String subtitle) {
        // Group
        View v = getItemView(key, R.layout.listviewitem_subtitle);
        ((TextView) v).setText(subtitle);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Several type names share one renderer; for example, both input_float and
        // input_float_alternative go to floatRenderer.
        renderers.put("time_selector", timeSpanRenderer);
        renderers.put("single_choice", singleChoiceRenderer);
        renderers.put("single_choice_by_value", singleChoiceByValueRenderer);
        renderers.put("single_choice_by_value_alternative", singleChoiceByValueRenderer);
        renderers.put("onoff", onOffRenderer);
        renderers.put("status", statusRenderer);
        renderers.put("hourly_selector", hourlyRenderer);
        renderers.put("toggle_button", toggleButtonRenderer);
        renderers.put("multiple_choice", multipleChoiceRenderer);
        renderers.put("multiple_choice_4", multipleChoiceRenderer);
        renderers.put("input_integer", integerRenderer);
        renderers.put("input_integer_alternative", integerRenderer);
        renderers.put("input_float", floatRenderer);
        renderers.put("input_float_alternative", floatRenderer);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_site_linear, container, false);
    }

    @Override
    public void onStart() {
        super.onStart();
        // Loading starts here rather than in onCreate, after onViewCreated has bound container and
        // emptyView.
        loadData();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Both views must be bound before any render or onCursorLoaded call, because those methods
        // use them without checking for null.
        container = (LinearLayout) view.findViewById(R.id.container);
        emptyView = view.findViewById(R.id.empty);
    }
}
