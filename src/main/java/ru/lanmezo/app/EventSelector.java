/*
 * Text field for picking one car event type by typing its number or name, with a drop-down of
 * matching types and a clear button drawn at the right edge. EventSuggestionAdapter holds all
 * types of the current car plus a filtered subset, which the drop-down shows and onItemClick
 * indexes. A pick from the list, or the keyboard's Done action, reports a type id to the listener.
 * The clear button goes through clearSelection, which empties the text and reports 0.
 * dispatchTouchEvent and onDraw share touchX, touchY and rippleRadius, where a touchX of -1 means
 * no press is active, and text matching no type is shown in the warning colour.
 */
package ru.lanmezo.app;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatAutoCompleteTextView;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

import ru.lanmezo.app.CarState.EventType;

public class EventSelector extends AppCompatAutoCompleteTextView
		implements TextWatcher, AdapterView.OnItemClickListener, TextView.OnEditorActionListener {


    /**
     * Receives the chosen type id, or 0 when the selection is cleared or nothing matched.
     */
    public interface EventSelectionListener {
        void onEventTypeSelected(int event_id);
    }

    int secondaryColor;
    /**
     * Drawable resource for the clear button; a value of 0 turns off the button's touch handling.
     */
    int buttonId;
    /**
     * Current tint of the button. It starts at 0, which equals Color.TRANSPARENT, so no button is
     * shown until text appears.
     */
    int buttonColor;
    EventSelectionListener listener;
    Drawable buttonDrawable;

    boolean invalidText;
    int errorTextColor, defaultTextColor;


    /**
     * Pixels the ripple radius grows by on each drawn frame.
     */
    float rippleSpeed = 3;
    /**
     * The ripple starts at height / rippleDivisor, e.g. 12px in a 48px-high field.
     */
    int rippleDivisor = 4;
    /**
     * -1 means no press on the button is in progress.
     */
    float touchX = -1, touchY = -1;
    float rippleRadius = -1;

    Handler handler = new Handler();

    public EventSelector(Context context, AttributeSet attrs) {
        super(context, attrs);

        EventSuggestionAdapter adapter = new EventSuggestionAdapter(getContext());
        setAdapter(adapter);

        addTextChangedListener(this);
        setOnItemClickListener(this);
        setOnEditorActionListener(this);
        // initialize
        buttonId = R.drawable.cancel;
        defaultTextColor = getCurrentTextColor();
        errorTextColor = getContext().getResources().getColor(R.color.default_warning);
        // get secondary color for drawable
        secondaryColor = Utils.getThemeColor(getContext(), android.R.attr.textColorSecondary,
                android.R.color.secondary_text_light_nodisable);
    }

    /**
     * Empty text gets a transparent button, which removes it, while any text shows it in the
     * secondary colour. The text colour only changes when validity flips, so typing within the
     * same state makes no extra setTextColor calls.
     */
    @Override
    public void afterTextChanged(Editable s) {
        // hide or change button if no text
        setButtonColor(s.length() == 0 ? Color.TRANSPARENT : secondaryColor);
        // update textcolor
        boolean invalid = hasInvalidText();
        if (invalid == invalidText)
            return;
        invalidText = invalid;
        setTextColor(invalid ? errorTextColor : defaultTextColor);

    }

    /**
     * Posted to the handler so it runs after the current touch or draw pass returns. setEventId(0)
     * empties the text and hides the button, then the listener is told 0.
     */
    void clearSelection()
    {
        // clear on the next pass of the message loop
        handler.post(new Runnable() {
            @Override
            public void run() {
                setEventId(0);
                listener.onEventTypeSelected(0);
            }
        });
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    void showPressedButton()
    {
        // show the button in accent color while pressed
        setButtonColor(Utils.getThemeColor(getContext(), R.attr.colorAccent, R.color.default_accent));
    }

    void resetButtonColor()
    {
        setButtonColor(secondaryColor);
    }

    /**
     * Handles the button area itself and passes other touches on. The hit area is a strip at the
     * right edge, as wide as the compound drawable and the full height of the view. A down inside
     * the strip starts the ripple and consumes the event. An up inside restores the colour and
     * clears the selection if the press is still active. A cancel, or moving out of the strip,
     * drops the press.
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        // check if no image installed
        Drawable imageDrawable = getCompoundDrawables()[2];
        // Index 2 of getCompoundDrawables is the right-side drawable, which setDrawable sets.
        if (imageDrawable == null)
            // no image set
            return super.dispatchTouchEvent(event);
        // check if no button installed
        if (buttonId == 0)
            // no button set
            return super.dispatchTouchEvent(event);
        // rect to detect click in
        RectF clearButton = new RectF(getWidth() - imageDrawable.getBounds().width(), 0, getWidth(), getHeight());
        // interested in my area only
        float x = event.getX();
        float y = event.getY();
        switch (event.getAction())
        {
            // A down inside the strip uses the accent colour and starts the ripple at the touch
            // point. Its radius comes from integer division, so a 48px field starts at 12px.
            case MotionEvent.ACTION_DOWN:
                // down
                if (clearButton.contains(x, y))
                {
                    // show button as pressed
                    showPressedButton();
                    // start animation
                    rippleRadius = getHeight () / rippleDivisor;
                    touchX = x;
                    touchY = y;
                    // done
                    return true;
                }
                // ignore outside press
                touchX = -1;
                touchY = -1;

                break;

            case MotionEvent.ACTION_CANCEL:
                // reset
                touchX = -1;
                touchY = -1;
                resetButtonColor();

                break;

            // onDraw resets touchX to -1 once the ripple has finished, and it has already cleared
            // by then. A cancel also resets it. In those cases, lifting inside the strip clears
            // nothing more.
            case MotionEvent.ACTION_UP:
                // up
                if (clearButton.contains(x, y)) {
                    // restore color
                    resetButtonColor();
                    // clear only if ripple started
                    if (touchX != -1)
                        clearSelection();
                    touchX = -1;
                    touchY = -1;
                    return true;
                }
                touchX = -1;
                touchY = -1;

                break;

            // Leaving the strip drops the press and the pressed colour. Any move inside it
            // restarts the ripple at its starting radius from the current point.
            case MotionEvent.ACTION_MOVE:
                // we need to check if moved over image
                if (!clearButton.contains(x, y))
                {
                    touchX = -1;
                    touchY = -1;
                    resetButtonColor();

                }
                else
                // maybe moved from outer area
                if (x != -1) {
                    rippleRadius = getHeight() / rippleDivisor;
                    touchX = event.getX();
                    touchY = event.getY();
                }

                break;
        }

        return super.dispatchTouchEvent(event);
    }

    // check if we got some text that is not matching any event
    boolean hasInvalidText ()
    {
        // Empty text counts as valid. Otherwise, text is valid when it is a case-insensitive
        // substring of some "type: name" string. For example, "2: do" matches type 12 named
        // "Door", because "12: door" contains it.
        String query = getText().toString();
        if (query.length() == 0)
            return false;
        EventType[] events = EventSuggestionAdapter.getAllTypes((EventSuggestionAdapter) getAdapter());
        for (EventType event: events)
        {
            String chunk = event.type + ": " + event.name;
            if (chunk.toLowerCase().indexOf(query.toLowerCase()) >= 0)
                return false;
        }
        // no entries
        return true;
    }

    /**
     * Always true, so suggestions are filtered and shown even for empty or one-character text.
     */
    @Override
    public boolean enoughToFilter() {
        return true;
    }

    /**
     * Darkens the light background colour by 30 in each channel, stopping at 0; a channel of 200
     * becomes 170 and one of 20 becomes 0.
     */
    protected int getRippleColor() {
        int color = getResources().getColor(android.R.color.background_light);
        int g = 0xFF & (color >> 8);
        int b = 0xFF & (color);
        int r = 0xFF & (color >> 16);
        return Color.rgb(r - 30 < 0 ? 0 : r - 30, g - 30 < 0 ? 0 : g - 30, b - 30 < 0 ? 0 : b - 30);
    }
    
    /**
     * While touchX is set, draws one ripple frame, grows the radius by rippleSpeed and requests
     * another frame. When the radius reaches half the height, the press ends and the selection is
     * cleared. A 48px field starting at 12px draws radii 12, 15, 18 and 21, then reaches 24 and
     * stops. The button is then drawn at the right edge, centred vertically, with the scroll
     * offsets added so it stays put when the text scrolls.
     */
    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        if (buttonDrawable == null)
            return;
        // check if we need to animate
        if (touchX != -1) {

            Paint paint = new Paint();
            paint.setAntiAlias(true);
            paint.setColor(getRippleColor());
            canvas.drawCircle(touchX, touchY, rippleRadius, paint);
            rippleRadius += rippleSpeed;
            if (rippleRadius >= getHeight() / 2) {
                touchX = touchY = -1;
                rippleRadius = getHeight() / rippleDivisor;
                clearSelection();
            }
            postInvalidate();
        }
        // draw button
        int w = (getWidth() - buttonDrawable.getIntrinsicWidth()) + getScrollX();
        int h = (getHeight() - buttonDrawable.getIntrinsicHeight()) / 2 + getScrollY();
        buttonDrawable.setBounds(w, h, w + buttonDrawable.getIntrinsicWidth(),
                h + buttonDrawable.getIntrinsicHeight());
        buttonDrawable.draw(canvas);
    }

    /**
     * On Done, empty text reports 0. Otherwise the first type whose "type: name" contains the
     * text, ignoring case, fills the field with that string and is reported. With no match, the
     * field is emptied and 0 is reported. Other actions return false and get default handling.
     */
    @Override
    public boolean onEditorAction(TextView v, int actionId, KeyEvent event)
    {
        if (actionId == EditorInfo.IME_ACTION_DONE)
        {
            String text = getText().toString();
            if (text.length() == 0)
            {
                if (listener != null)
                    listener.onEventTypeSelected(0);
                return true;
            }
            // get type list from adapter
            EventType[] events = EventSuggestionAdapter.getAllTypes((EventSuggestionAdapter) getAdapter());
            for (EventType event_: events) {
                String chunk = event_.type + ": " + event_.name;
                if (chunk.toLowerCase().indexOf(text.toLowerCase()) < 0)
                    continue;
                setText(chunk);
                if (listener != null)
                    listener.onEventTypeSelected(event_.type);
                return true;
            }
            // no entries
            setText("");
            if (listener != null)
                listener.onEventTypeSelected(0);
            return true;
        }
        return false;
    }
    
    /**
     * Running the filter with the current text on focus shows suggestions at once, even for an
     * empty field, because enoughToFilter is always true.
     */
    @Override
    protected void onFocusChanged(boolean focused, int direction, Rect previous) {
        super.onFocusChanged(focused, direction, previous);
        if (focused)
        {
            // request default list
            performFiltering(getText(), 0);
        }
    }

    @Override
    public void onItemClick(AdapterView parent, View view, int position, long id) {

        // The position indexes filteredTypes, the list the drop-down was built from.
        CarState.EventType eventType = EventSuggestionAdapter.getFilteredTypes((EventSuggestionAdapter) getAdapter())[position];
        int event_id = eventType.type;
        if (listener != null)
            listener.onEventTypeSelected(event_id);
        // hide keyboard
        InputMethodManager in = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        in.hideSoftInputFromWindow(getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
    }

    /**
     * Reapplies buttonDrawable as the compound drawable after each measure.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        setDrawable(buttonDrawable);
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    /**
     * Skips the work when the colour is unchanged. A transparent colour removes the drawable; any
     * other colour tints the buttonId image with it.
     */
    void setButtonColor (int color)
    {
        if (buttonColor == color)
            return;
        // set the new color, create new image or null if no color
        buttonColor = color;
        setDrawable(color != Color.TRANSPARENT ? Utils.tintDrawable(getContext(), buttonId, color) : null);
    }

    /**
     * Tints the new image with the current colour, or keeps no image while the colour is
     * transparent.
     */
    void setButtonId(int id) {
        if (buttonId == id)
            return;
        buttonId = id;
        setDrawable(buttonColor != Color.TRANSPARENT ? Utils.tintDrawable(getContext(), buttonId, buttonColor) : null);
    }

    /**
     * Setting it as the right compound drawable also sets the width of the hit strip that
     * dispatchTouchEvent uses.
     */
    void setDrawable (Drawable drawable)
    {
        buttonDrawable = drawable;
        // set as right compound drawable and redraw
        setCompoundDrawablesWithIntrinsicBounds(null, null, buttonDrawable, null);
        postInvalidate();
    }

    /**
     * Id 0 empties the field and hides the button, and does nothing if the field is already empty.
     * Any other id shows the matching type's plain name (without the number) and the button. An id
     * with no matching type leaves the field unchanged.
     */
    void setEventId (int id)
    {
        if (id == 0)
        {
            if (!getText().toString().equals(""))
            {
                setText("");
                setButtonColor(Color.TRANSPARENT);
            }
            return;
        }
        // get type list from adapter
        CarState.EventType[] types = EventSuggestionAdapter.getAllTypes((EventSuggestionAdapter) getAdapter());
        for (CarState.EventType eventType : types) {
            if (eventType.type != id)
                continue;
            if (!getText().toString().equals(eventType.name)) {
                setText(eventType.name);
                setButtonColor(secondaryColor);
            }
            break;
        }
    }

    void setOnChangeListener (EventSelectionListener listener)
    {
        this.listener = listener;
    }

    /**
     * allTypes is read once at creation. The filter fills filteredTypes and filterQuery, which
     * getCount, getView and the outer onItemClick read.
     */
    public class EventSuggestionAdapter extends BaseAdapter implements Filterable {

        private EventType[] allTypes;
        private EventType[] filteredTypes;
        LayoutInflater inflater;
        String filterQuery;
        int textColor;

        EventSuggestionAdapter(Context context) {
            inflater = LayoutInflater.from(context);
            // Types come from the car selected in SettingsStore when the adapter is created.
            allTypes = CarState.get(SettingsStore.get().getId()).getEvent_types();
            // get color from styled parameters
            textColor = Utils.getThemeColor(context, R.attr.colorAccent, R.color.default_accent);
            // lighten the color for the dark theme
            int mode = context.getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK;
            // In night mode the accent is made lighter by halving its saturation and setting its
            // value to full.
            if (mode == Configuration.UI_MODE_NIGHT_YES) {
                // apply different color for the dark theme!
                float[] hsvColor = new float[3];
                Color.colorToHSV(textColor, hsvColor);
                hsvColor[1] /= 2F;
                hsvColor[2] = 1;
                textColor = Color.HSVToColor(hsvColor);
            }
        }

        @Override
        public int getCount() {
            return filteredTypes.length;
        }

        @Override
        public Filter getFilter() {
            return new Filter() {
                @Override
                protected FilterResults performFiltering(CharSequence constraint) {
                    FilterResults filterResults = new FilterResults();
                    // runs on the filter's thread: the list and the query the views read change in publishResults
                    if (constraint == null) {
                        return filterResults;
                    }
                    ArrayList<EventType> events = new ArrayList<>();
                    String filterQuery = constraint.toString().toLowerCase();
                    // check existing list
                    if (getAllTypes(EventSuggestionAdapter.this) != null) {
                        // keep track of used types to remove duplicates
                        Set<Integer> used = new HashSet<>();
                        for (CarState.EventType event : getAllTypes(EventSuggestionAdapter.this)) {
                            // check for duplicates
                            if (used.contains(event.type))
                                continue;
                            // check if it is search by id or by name
                            boolean byId = filterQuery.equals("" + event.type);
                            if (!byId) {
                                String text = event.type + ": " + event.name.toLowerCase();
                                if (text.indexOf(filterQuery) < 0)
                                    continue;
                            }
                            // add the type
                            events.add(event);
                            if (!byId)
                                // use type not to let appear again
                                used.add(event.type);
                        }
                    }
                    // set to results
                    filterResults.values = events.toArray(new EventType[events.size()]);
                    filterResults.count = events.size();
                    return filterResults;
                }

                @Override
                protected void publishResults(CharSequence charSequence, FilterResults filterResults) {
                    // The query is stored in lowercase so getView can mark matches. Results with
                    // values replace the list, and a zero count invalidates the drop-down.
                    filterQuery = charSequence != null ? charSequence.toString().toLowerCase() : null;
                    // save to key list
                    if (filterResults != null && filterResults.values != null)
                        setFilteredTypes(EventSuggestionAdapter.this, (EventType[]) filterResults.values);
                    if (filterResults != null && filterResults.count > 0) {
                        notifyDataSetChanged();
                    } else {
                        notifyDataSetInvalidated();
                    }
                }
            };
        }

        /**
         * AutoCompleteTextView turns this "type: name" string into the field's text when a
         * suggestion is picked.
         */
        @Override
        public Object getItem(int i) {
            return filteredTypes[i].type + ": " + filteredTypes[i].name;
        }

        @Override
        public long getItemId(int i) {
            return filteredTypes[i].type;
        }

        @Override
        public View getView(int i, View view, ViewGroup viewGroup) {

            if (view == null) {
                // inflate
                view = inflater.inflate(R.layout.suggest_item, null);
            }

            // A position beyond the current list keeps the view unfilled.
            if (i < filteredTypes.length) {

                TextView text = (TextView) view.findViewById(R.id.title);
                String name = filteredTypes[i].name;

                // Wraps the first match in the name with "|" markers, and then wraps the type
                // number too, before passing the text to Utils.formatText with textColor. For
                // example, name "Door open", query "open" and type 7 give "|7|: Door |open|".
                if (filterQuery != null && filterQuery.length() > 0) {
                    // mark the matched part of the name
                    int pos = name.toLowerCase().indexOf(filterQuery);
                    if (pos >= 0) {
                        name = name.substring(0, pos) + "|" +
                                name.substring(pos, pos + filterQuery.length()) + "|" +
                                name.substring(pos + filterQuery.length());
                    }
                }
                // highlight number type
                name = "|" + filteredTypes[i].type + "|: "+ name;

                text.setText(Utils.formatText(name, true, textColor, null, null));
            }

            return view;
        }

        /**
         * Static accessors that let the outer view read and replace the private arrays.
         */
        static EventType[] getFilteredTypes(EventSuggestionAdapter adapter) {
            return adapter.filteredTypes;
        }

        static EventType[] getAllTypes(EventSuggestionAdapter adapter) {
            return adapter.allTypes;
        }

        static void setFilteredTypes(EventSuggestionAdapter adapter, EventType[] filteredEvents) {
            adapter.filteredTypes = filteredEvents;
        }
    }
}
