/*
 * Builds an expandable settings list on FlexibleAdapter, in which each SectionItem header owns
 * SettingItem rows that collectItems builds from SettingEntry arrays and addSections attaches.
 * Values are read and written only through the abstract getValue, setValue and isFlagged, so a
 * concrete subclass decides where they are kept. At most one section is open and at most one row
 * in it is in detailed mode, tracked by selectedSection and selectedItem. selectSection and
 * selectItem change these and rebind the affected items, and bindHolder compares positions against
 * them to choose the compact or the detailed view. Clicks reach onClick through view tags, while
 * sliders, spinners, check boxes and text fields report to SettingItem, which stores the value and
 * recolors the row title through refreshHighlight.
 */
package ru.lanmezo.app;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.AutoCompleteTextView;
import android.widget.BaseAdapter;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.textfield.TextInputLayout;

import java.lang.reflect.Field;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import eu.davidea.flexibleadapter.FlexibleAdapter;
import eu.davidea.flexibleadapter.items.AbstractExpandableHeaderItem;
import eu.davidea.flexibleadapter.items.AbstractSectionableItem;
import eu.davidea.flexibleadapter.items.IFlexible;
import eu.davidea.flexibleadapter.items.ISectionable;
import eu.davidea.viewholders.ExpandableViewHolder;
import ru.lanmezo.app.CarState.Command;
import ru.lanmezo.app.CarState.SettingEntry;
import ru.lanmezo.app.SettingsFragment.NameValue;

/**
 * Both header views and row views send their taps to this adapter's onClick, and the tag on the
 * tapped view tells the two kinds apart.
 */
public abstract class SettingsAdapter extends FlexibleAdapter implements View.OnClickListener {

    // Префиксы ключей настроек по номеру секции
    static final Map<Integer, String> sectionPrefixes = new HashMap<Integer, String>();

    /**
     * Scratch array for the HSV conversion of the accent color in night mode.
     */
    float hsvBuffer[] = new float[3];
    /**
     * -1 means no section is open; like getSectionAt, it counts headers only.
     */
    int selectedSection;// Номер открытой секции
    int selectedItem;//Индекс доступного для редактирования элемента в открытой группе
    /**
     * Title color for rows whose isActive is true; it is also used for the header text and for the
     * search highlight.
     */
    int activeTextColor;
    /**
     * Title color for rows that are not active.
     */
    int inactiveTextColor;
    /**
     * formatValue picks between the two formats by the entry's scale factor k; both use the
     * default locale.
     */
    NumberFormat integerFormat;
    NumberFormat decimalFormat;
    /**
     * Created on the thread that builds the adapter. bindNumeric and bindOptions post focus and
     * keyboard requests to it, so those requests run after the current bind returns.
     */
    Handler handler = new Handler();
    /**
     * Shared listener for child text fields that are wired through SettingWatcher.
     */
    FieldStateListener valueListener = new FieldStateListener() {
        @Override
        public void onStateChanged() {
        }

        @Override
        public void onValuedChanged(EditText field) {
            // A field without an entry in its tag_settings tag is ignored.
            SettingEntry setting = (SettingEntry) field.getTag(R.id.tag_settings);
            if (setting == null) return;
            try {
                // The text is stored as a String with an empty default, unlike the numeric field,
                // which parses to int; any failure in setValue is swallowed.
                setValue(setting.id, field.getText().toString(), "");
            } catch (Exception e) {
            }
        }
    };

    /**
     * Prepares the selection state, the number formats and the two title colors; sections are
     * added later by addSections.
     */
    public SettingsAdapter(Context context) {
        // Starts with an empty item list.
        super(new ArrayList<SectionItem>());
        // The map is static, so each construction puts the same five pairs again and leaves the
        // map unchanged.
        sectionPrefixes.put(0, "auth_");
        sectionPrefixes.put(2, "notify_");
        sectionPrefixes.put(3, "az_");
        sectionPrefixes.put(4, "heater_");
        sectionPrefixes.put(5, "adv_");

        // Expanding one section collapses the others and scrolls it into view; selectSection
        // relies on this when it opens a new section.
        setAutoCollapseOnExpand(true);
        setAutoScrollOnExpand(true);
        // Nothing is selected at start.
        selectedSection = -1;
        selectedItem = -1;
        // integerFormat shows no fraction, and decimalFormat always shows two places, so 3.5
        // becomes 3.50 with the locale's separator.
        integerFormat = NumberFormat.getInstance(Locale.getDefault());
        integerFormat.setMaximumFractionDigits(0);
        integerFormat.setMinimumFractionDigits(0);
        decimalFormat = NumberFormat.getInstance(Locale.getDefault());
        decimalFormat.setMaximumFractionDigits(2);
        decimalFormat.setMinimumFractionDigits(2);
        activeTextColor = Utils.getThemeColor(context, R.attr.colorAccent, R.color.colorAccent);
        inactiveTextColor = Utils.getThemeColor(context, android.R.attr.textColorSecondary, android.R.color.black);
        // Приглушить акцентный цвет в ночном режиме
        Configuration cfg = context.getResources().getConfiguration();
        // Night mode is read from the configuration only here, so the colors keep whatever mode
        // was in force when the adapter was built.
        boolean nightMode = (cfg.uiMode & Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_YES;
        if (nightMode) {
            // Halves the saturation and sets brightness to full, which gives a paler, brighter
            // accent.
            Color.colorToHSV(activeTextColor, hsvBuffer);
            hsvBuffer[1] /= 2;
            hsvBuffer[2] = 1;
            activeTextColor = Color.HSVToColor(hsvBuffer);
        }
    }

    /**
     * True when str starts with prefix: ("az_x", "az_") gives true, and ("az", "az_") gives false
     * through the length check. Neither argument may be null.
     */
    static boolean hasPrefix(String str, String prefix) {
        if (str.length() < prefix.length()) return false;
        return str.substring(0, prefix.length()).equals(prefix);
    }

    /**
     * Создание секций настроек
     */
    void addSections(Context context) {
        // Nothing is added without a context, because the section titles come from string
        // resources.
        if (context == null) return;
        List<SettingItem> itemsTmp;

        // Groups 1 to 5 are loaded in order, and each becomes a section only if it yields at least
        // one row. Section indices therefore count only the groups that are not empty.
        itemsTmp = loadSettings(1);
        if (itemsTmp != null && !itemsTmp.isEmpty())
            addItem(new SectionItem(context.getString(R.string.section_auth), itemsTmp));

        itemsTmp = loadSettings(2);
        if (itemsTmp != null && !itemsTmp.isEmpty())
            addItem(new SectionItem(context.getString(R.string.section_notifications), itemsTmp));

        itemsTmp = loadSettings(3);
        if (itemsTmp != null && !itemsTmp.isEmpty())
            addItem(new SectionItem(context.getString(R.string.section_alarm), itemsTmp));

        itemsTmp = loadSettings(4);
        if (itemsTmp != null && !itemsTmp.isEmpty())
            addItem(new SectionItem(context.getString(R.string.section_autostart), itemsTmp));

        itemsTmp = loadSettings(5);
        if (itemsTmp != null && !itemsTmp.isEmpty())
            addItem(new SectionItem(context.getString(R.string.section_advanced), itemsTmp));
    }

    /**
     * Supplies the rows for one group number; addSections skips the group when this returns null
     * or an empty list.
     */
    abstract List<SettingItem> loadSettings(int group);

    /**
     * Returns the stored value for key, or defaultValue. Callers cast the result to Boolean or
     * Integer, or call toString on it, and catch any failure.
     */
    abstract Object getValue(String key, Object defaultValue);

    /**
     * Decides per key whether isActive counts the setting, which drives both the title color and
     * hasPendingChanges.
     */
    abstract boolean isFlagged(String key);

    /**
     * Stores value for key; callers pass Boolean, Integer or String values together with a default
     * of the matching kind.
     */
    abstract void setValue(String key, Object value, Object defaultValue);

    /**
     * Factory that collectItems uses for every row, so overriding it changes the row class for all
     * settings.
     */
    SettingItem createSettingItem(SettingEntry setting) {
        return new SettingItem(setting);
    }

    /**
     * Looks up the open section first, then its sub-item at selectedItem; with no open section the
     * result is null.
     */
    SettingItem getSelectedItem() {
        SectionItem section = getSectionAt(selectedSection);
        if (section == null) return null;
        return (SettingItem) section.getSubItem(selectedItem);
    }

    /**
     * Преобразование массивов сущностей настроек в список элементов
     *
     * @param sectionIndex Group number of section
     * @param settings     Массив сущностей настроек
     * @param commands     Массив доступных команд (настройка со списком команд показывается, только если одна из них доступна)
     * @return Список элементов настроек
     */
    List<SettingItem> collectItems(int sectionIndex, SettingEntry settings[], Command commands[]) {
        // Entries are scanned in array order, so the rows keep that order.
        ArrayList<SettingItem> result = new ArrayList<>();
        // A null array gives an empty list, which addSections then skips.
        if (settings == null) return result;
        String prefix = sectionPrefixes.get(sectionIndex);  // Префикс для ключей настройки
        for (SettingEntry setting : settings) {
            // A name starting with '@' marks a child entry; it is attached to its parent below
            // instead of being listed.
            if (setting.name.charAt(0) == '@') continue;   // Подчиненная настройка (не отображается отдельно)
            if (prefix != null) {
                if (!hasPrefix(setting.id, prefix)) continue;   // Ключ сущности настройки должен относиться к секции по префиксу
            } else {
                // Без префикса секции берутся только настройки без известного префикса
                boolean prefixFound = false;
                // An id that matches any registered prefix belongs to another section and is
                // skipped.
                for (Map.Entry<Integer, String> e : sectionPrefixes.entrySet()) {
                    if (hasPrefix(setting.id, e.getValue())) {
                        prefixFound = true;
                        break;
                    }
                }
                if (prefixFound) continue;
            }
            // An entry with command ids is shown only if at least one of them appears in commands.
            // A null commands array hides every such entry.
            if (setting.cmd != null) {
                if (commands == null) continue;
                boolean commandFound = false;
                // The label lets the first match leave both loops at once.
                commandloop:
                for (int cmd : setting.cmd) {
                    for (Command c : commands) {
                        if (c.id == cmd) {
                            commandFound = true;
                            break commandloop;
                        }
                    }
                }
                if (!commandFound) continue;    // Ни одна связанная с данной настройкой команда не найдена среди доступных
            }
            SettingItem item = createSettingItem(setting);
            // A child belongs to a parent when its name is exactly '@' plus the parent's id, so an
            // entry named '@az_x' becomes a child of id 'az_x'. The whole array is searched, so a
            // child can sit anywhere in it.
            String childPrefix = "@" + setting.id;    // Префикс для подчиненных сущностей настроек
            ArrayList<SettingEntry> subEntries = new ArrayList<>();
            for (SettingEntry s : settings) {
                if (childPrefix.equals(s.name)) {
                    subEntries.add(s);
                }
            }
            // children stays null when no child is found; the bind code and isActive test for
            // this.
            if (subEntries.size() > 0) {
                item.children = new SettingEntry[subEntries.size()];
                subEntries.toArray(item.children);
            }
            result.add(item);
        }
        return result;
    }

    /**
     * Получение секции по индексу
     *
     * @param index Номер секции (считаются только секции)
     * @return Сущность секции или null
     */
    SectionItem getSectionAt(int index) {
        // A negative index, including the -1 that means no section, returns null.
        if (index < 0) return null;
        // Counts headers among the adapter's current items. With items [S0, a, b, S1], index 1
        // skips S0 and the rows a and b, then returns S1; rows of an expanded section sit between
        // headers but are not counted.
        for (int i = 0; i < getItemCount(); i++) {
            IFlexible item = getItem(i);
            if (item instanceof SectionItem) {
                if (index == 0) {
                    return (SectionItem) item;
                }
                index--;
            }
        }
        // The index is past the last header.
        return null;
    }

    void hideKeyboard(View view) {
        // Does nothing for null; otherwise it hides the keyboard for the window the view is
        // attached to.
        if (view == null) return;
        InputMethodManager imm = (InputMethodManager) view.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(view.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
    }

    /**
     * Проверка, есть ли в секциях хотя бы одна активная настройка
     *
     * @return true, если найдена активная настройка
     */
    boolean hasPendingChanges() {
        // Scans every header and its sub-items, expanded or not, and stops at the first active row
        // after logging that row's key.
        for (int i = 0; i < getItemCount(); i++) {
            IFlexible item = getItem(i);
            if (!(item instanceof SectionItem)) continue;
            SectionItem section = (SectionItem) item;
            if (section == null) continue;
            List items = section.getSubItems();
            if (items == null) continue;
            for (ISectionable adItem : (List<ISectionable>) items) {
                try {
                    // A sub-item that is not a SettingItem makes the cast throw; the exception is
                    // printed and the scan goes on.
                    SettingItem changed = (SettingItem) adItem;
                    if (changed.isActive()) {
                        String key = changed.setting != null ? changed.setting.id : "?";
                        Utils.log("Upd", key);
                        return true;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        return false;
    }

    /**
     * Обработчик выбора элемента - открыть редактирование его параметра
     *
     * @param view    Представление, вызвавшее выбор
     * @param section Номер секции (считаются только секции)
     * @param item    Номер элемента в секции, -1 чтобы снять выбор
     */
    void selectItem(View view, int section, int item) {

        // The row is in another section, so the switch is handed to selectSection.
        if (section != selectedSection) {
            selectedItem = item;
            selectSection(view, section);
            return;
        }
        if (selectedItem == item) return;   // Данное поле уже выбрано, ничего не делать
        // Сначала закрыть текущий элемент
        SectionItem currentSection = getSectionAt(selectedSection);
        // The old row is rebound with selectedItem already cleared, so bindHolder draws it compact
        // and removes the controls it had added.
        IFlexible currentItem = currentSection.getSubItem(selectedItem);
        if (currentItem != null) {
            selectedItem = -1;  // Снять выделение перед обновлением элемента
            updateItem(currentItem);
            // The keyboard is hidden because the old row's detailed controls may have opened it.
            hideKeyboard(view);
        }
        // The new index is set before the rebind so that bindHolder draws this row detailed; an
        // index of -1 closes the row without opening another.
        selectedItem = item;
        IFlexible newSelected = currentSection.getSubItem(item);
        if (newSelected != null) {
            updateItem(newSelected);
        }
    }

    /**
     * Обработчик выбора секции - открыть или закрыть группу настроек
     *
     * @param view    Представление заголовка, было кликнуто, null если закрыть группу без нажатия
     * @param section Номер секции (считаются только секции)
     */
    void selectSection(View view, int section) {
        // Selecting the section that is already open does nothing.
        if (section == selectedSection) return;
        // Refresh current section
        SectionItem currentSection = null;
        if (selectedSection != -1) {
            currentSection = getSectionAt(selectedSection);
            if (currentSection != null) {
                // Cleared before updateItem so that the old header rebinds as not open.
                selectedSection = -1;
                if (view != null) hideKeyboard(view);
                updateItem(currentSection);
            }
        }
        // Раскрыть новую выбранную секцию
        selectedSection = section;
        // Any open row is dropped when the section changes.
        selectedItem = -1;
        SectionItem newSection = getSectionAt(selectedSection);
        if (newSection != null) {
            // A collapsed section is expanded, and the auto-collapse set in the constructor closes
            // the others. If the section is already expanded, only the previous section is
            // collapsed.
            if (!isExpanded(newSection)) {  //Развернуть секцию, если она свёрнута
                expand(newSection, true);
            } else {
                collapse(getGlobalPositionOf(currentSection));   //Свернуть предыдущую секцию
            }
            updateItem(newSection);
        } else {
            // No header exists at this index, so only the previous section is collapsed and
            // nothing stays open.
            if (currentSection != null) {
                collapse(getGlobalPositionOf(currentSection));   //Свернуть предыдущую секцию
            }
        }
    }

    @Override
    public void onClick(View view) {
        try {
            SettingItem item;
            SectionItem section = null;
            // Headers carry their SectionItem as tag and rows carry their SettingItem, both set
            // during bind.
            Object tag = view.getTag();
            if (tag == null) return;
            if (tag instanceof SectionItem) {
                section = (SectionItem) tag;
                if (section.isLocked()) return;    // Секция заблокирована
                // The tapped header's index counts only the headers before it. equals is identity,
                // so two sections with the same title are still told apart. If the header is not
                // found, the count ends past the last header and selectSection closes the open
                // section.
                int group = 0;
                // Определить номер нажатой секции, считая только секции
                for (int i = 0; i < getItemCount(); i++) {
                    IFlexible next = getItem(i);
                    if (next instanceof SectionItem) {
                        if (section.equals(next)) break;
                        group++;
                    }
                }
                selectSection(view, group);
                return;
            }
            if (tag instanceof SettingItem) {
                item = (SettingItem) tag;
                // Determine the item position
                SectionItem currentSection = getSectionAt(selectedSection);
                if (currentSection == null) return;
                int position = currentSection.getSubItemPosition(item);
                // A plain boolean row flips its value on a tap and closes any detailed row. Any
                // other row opens in detailed mode at its position.
                if (item.toggleBoolean(view)) {
                    updateItem(item);
                    selectItem(view, selectedSection, -1);
                } else {
                    selectItem(view, selectedSection, position);
                }
            }
        } catch (Exception e) {
            // Any exception in the handler is logged instead of thrown.
            Utils.logError(e);
        }
    }

    /**
     * Config setting section: a header item with its setting items.
     */
    public class SectionItem extends AbstractExpandableHeaderItem {

        /**
         * Header text, set once in the constructor.
         */
        String title;

        SectionItem(String title, List items) {
            this.title = title;
            // Each row is told its header, so bindHolder can find its own position through
            // getHeader.
            if (items != null) {
                for (ISectionable adItem : (List<ISectionable>) items) {
                    adItem.setHeader(this);
                }
                // An empty list adds nothing and gives a header with no rows.
                if (items.size() > 0) addSubItems(0, items);
            }
            // Sections start collapsed, and selectSection expands them.
            setExpanded(false);
        }

        @Override
        public int getLayoutRes() {
            return R.layout.section_simple_item;
        }

        @Override
        public SectionHolder createViewHolder(View view, FlexibleAdapter adapter) {
            // The header text gets the accent color once, when the holder is created.
            TextView valueView = view.findViewById(R.id.layout_text);
            valueView.setTextColor(activeTextColor);
            // Header taps go to the adapter's onClick, which reads the SectionItem tag set in
            // bindSection.
            view.setOnClickListener(SettingsAdapter.this);

            return new SectionHolder(view, adapter);
        }

        @Override
        public void bindViewHolder(FlexibleAdapter adapter, RecyclerView.ViewHolder holder, int position, List payloads) {
            bindSection(adapter, (SectionHolder) holder, position, payloads);
        }

        @Override
        public boolean equals(Object o) {
            // Identity equality: the header search in onClick matches only this exact object.
            return o instanceof SectionItem && (this == o);
        }

        /**
         * Touch is turned off, and updateHeader receives true, when the holder position equals
         * selectedSection.
         */
        public void bindSection(FlexibleAdapter adapter, SectionHolder sHolder, int position, List payloads) {
            sHolder.titleView.setText(title);
            sHolder.divider.setVisibility(View.GONE);
            // This tag is what lets onClick recognise a header tap.
            sHolder.itemView.setTag(this);
            ((ButtonFlat) sHolder.itemView).setTouchEnabled(position != selectedSection);
            updateHeader(sHolder, position == selectedSection);
        }

        /**
         * Hook for decorating the header by its open state; it is empty here.
         */
        void updateHeader(SectionHolder holder, boolean opened) {
        }

        /**
         * onClick ignores taps on a locked header; this base version never locks.
         */
        boolean isLocked() {
            return false;
        }
    }

    /**
     * Caches the header's title and divider views; bindSection hides the divider on every bind.
     */
    class SectionHolder extends ExpandableViewHolder {
        public TextView titleView;
        View divider;

        public SectionHolder(View view, FlexibleAdapter adapter) {
            super(view, adapter);
            titleView = view.findViewById(R.id.layout_text);
            divider = view.findViewById(R.id.header_divider);
        }
    }

    /**
     * Config setting item definition
     */
    public class SettingItem extends AbstractSectionableItem implements View.OnClickListener, SeekBar.OnSeekBarChangeListener
            , AdapterView.OnItemSelectedListener, TextView.OnEditorActionListener, FieldStateListener
            , CompoundButton.OnCheckedChangeListener, TextWatcher {

        /**
         * Row title; for a row backed by an entry it is the entry's name.
         */
        String title;
        SettingEntry setting;      // Основная сущность, отображаемая в элементе интерфейса
        /**
         * null when collectItems finds no children.
         */
        SettingEntry[] children;    // Дочерние сущности, отображаемые в раскрывающемся списке

        /**
         * A row with no entry shows only its title, and isActive reports false for it.
         */
        SettingItem(String title) {
            super(null);
            this.title = title;
        }

        SettingItem(SettingEntry setting) {
            super(null);
            this.setting = setting;
            if (setting != null) {
                // A null entry leaves the title null.
                this.title = setting.name;
            }
        }

        @Override
        public int getLayoutRes() {
            return R.layout.settings_item;
        }

        @Override
        public SettingHolder createViewHolder(View view, FlexibleAdapter adapter) {
            view.setOnClickListener(this);
            // Row taps go to the adapter's onClick, which reads the SettingItem tag set in
            // bindHolder.
            view.setOnClickListener(SettingsAdapter.this);

            return new SettingHolder(view, adapter);
        }

        @Override
        public void bindViewHolder(FlexibleAdapter adapter, RecyclerView.ViewHolder holder, int position, List payloads) {
            bindHolder(adapter, (SettingHolder) holder, position, payloads);
        }

        public void bindHolder(FlexibleAdapter adapter, SettingHolder holder, int position, List payloads) {
            // The row's root must be a ButtonFlat; its first child is the content LinearLayout
            // that extra controls are inserted into.
            ButtonFlat button = (ButtonFlat) holder.itemView;
            button.setTag(this);
            // Строка заголовка
            holder.titleView.setText(title);
            // The title color follows isActive on every bind.
            holder.titleView.setTextColor(isActive() ? activeTextColor : inactiveTextColor);
            // Every optional view is reset first, because holders are reused between rows of
            // different kinds; bindValue then shows only what this entry needs.
            holder.valueView.setVisibility(View.GONE);
            holder.titleView.setTypeface(Typeface.DEFAULT);
            holder.summaryView.setVisibility(View.GONE);
            holder.summaryView.setOnClickListener(null);
            holder.iconView.setVisibility(View.GONE);
            holder.iconView.setOnClickListener(null);
            holder.checkBox.setVisibility(View.GONE);
            holder.inputLayout.setVisibility(View.GONE);
            holder.divider.setVisibility(View.VISIBLE);
            holder.summaryView.setTag(R.id.tag_settings, null);
            holder.noteView.setVisibility(View.GONE);
            // Заблокировать нажатие, если элемент уже выбран
            int currentItem = ((SectionItem) getHeader()).getSubItemPosition(this);
            // The detailed row ignores taps, so touches reach its controls without selecting it
            // again.
            button.setTouchEnabled(currentItem != selectedItem);
            // Удалить добавленные дочерние элементы, оставив первые 3 обязательных
            LinearLayout content = (LinearLayout) button.getChildAt(0);
            // Controls that earlier binds appended after the note are removed from the end;
            // removal stops once the note is last.
            while (content.getChildCount() > 3) {
                View extra = content.getChildAt(content.getChildCount() - 1);
                if (extra.getId() == R.id.layout_note) break;
                content.removeView(extra);
            }
            // Controls inserted just before the last child are removed next, until three children
            // remain.
            while (content.getChildCount() > 3) {
                content.removeViewAt(content.getChildCount() - 2);
            }
            // Привязать правильный элемент ввода
            bindValue(holder, currentItem == selectedItem);
        }

        void bindValue(SettingHolder holder, boolean detailed) {
            // A row without an entry shows only its title.
            if (setting == null) return;

            // A 'title' row is a bold heading that cannot be tapped and shows no value.
            if ("title".equals(setting.type)) {
                holder.titleView.setTypeface(Typeface.DEFAULT_BOLD);
                ((ButtonFlat) holder.itemView).setTouchEnabled(false);
                return;  // Строка заголовка
            }

            // The entry's title, when present, is shown as a note under the row.
            if (setting.title != null) {
                holder.noteView.setText(setting.title);
                holder.noteView.setVisibility(View.VISIBLE);
            }

            // The kind of row is chosen in this order: a min and max range gives a numeric row, a
            // value list gives an options row, a symbol gives a toggle text, and anything else
            // gives a check box.
            if (setting.min != null && setting.max != null) {
                bindNumeric(holder, detailed);
            } else if (setting.values != null) {
                bindOptions(holder, detailed);
            } else if (setting.symbol != null) {
                //Логическое значение, представленное переключаемым символом
                String summary;
                try {
                    boolean isActive = (Boolean) getValue(setting.id, Boolean.FALSE);
                    // symbol holds two texts split by '|', index 0 for false and 1 for true, so
                    // 'A|B' shows B when the value is true.
                    String[] toggles = setting.symbol.split("\\|");
                    summary = toggles[isActive ? 1 : 0];
                } catch (Exception e) {
                    // A value that is not Boolean, or a symbol without '|', shows '?'.
                    summary = "?";
                    e.printStackTrace();
                }
                holder.summaryView.setText(summary);
                holder.summaryView.setVisibility(View.VISIBLE);
            } else {
                try {
                    boolean value = (Boolean) getValue(setting.id, Boolean.FALSE);
                    holder.checkBox.setVisibility(View.VISIBLE);
                    // The listener is attached before setChecked, so a reused box whose state
                    // differs reports the value just read back through onCheckedChanged.
                    holder.checkBox.setOnCheckedChangeListener(this);
                    holder.checkBox.setChecked(value);
                } catch (Exception e) {
                    e.printStackTrace();
                    holder.summaryView.setText("?");
                    holder.summaryView.setVisibility(View.VISIBLE);
                }
            }
        }

        /**
         * Переключение простой логической настройки по нажатию на элемент
         *
         * @return true, если значение было переключено
         */
        boolean toggleBoolean(View view) {
            // Only entries with no range, no value list and an empty or null type are flipped
            // here; entries with a symbol pass these checks too.
            if (setting == null) return false;
            if (setting.min == null && setting.max == null && setting.values == null) {
                if (setting.type == null || setting.type.equals("")) {
                    try {
                        boolean value = (Boolean) getValue(setting.id, Boolean.FALSE);
                        // Stores the negation of the current value, which reads as false when
                        // nothing is stored.
                        setValue(setting.id, !value, Boolean.FALSE);
                        refreshHighlight(view);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    // Returns true once the entry qualifies, even if the read or the write threw,
                    // so onClick then closes the detailed row.
                    return true;
                }
            }
            return false;
        }

        /**
         * Shows the current value as text. In detailed mode it also shows either the input field,
         * for type 'input', or a slider inserted before the note.
         */
        void bindNumeric(SettingHolder holder, boolean detailed) {
            int max = 0;
            int val = 0;
            String valueText;
            try {
                // min is the default, so a missing value reads as the bottom of the range; a value
                // that is not an Integer is parsed from its text.
                Object actualValue = getValue(setting.id, setting.min);
                if (actualValue instanceof Integer) {
                    val = (Integer) actualValue;
                } else {
                    val = Integer.parseInt(actualValue.toString());
                }
                valueText = formatValue(setting, val);
            } catch (Exception e) {
                Utils.log("setting_id", setting.id);
                e.printStackTrace();
                // A value that is not a whole number shows '?' and leaves val at 0 for the
                // controls.
                valueText = "?";
            }
            holder.summaryView.setText(valueText);
            holder.summaryView.setVisibility(View.VISIBLE);
            // Compact mode stops at the summary text.
            if (!detailed) return;
            if ("input".equals(setting.type)) {
                //Отображение строки поля ввода вместо счетчика
                holder.summaryView.setVisibility(View.GONE);
                holder.inputLayout.setVisibility(View.VISIBLE);
                //Ограничение длины по числу цифр максимального значения
                String maxText = String.valueOf(setting.max);
                // The field allows as many characters as max has digits: max 1440 allows 4 and
                // sizes the field for '0000'.
                int maxLength = maxText.length();
                String dummy = "";
                for (int i = 0; i < maxLength; i++) dummy += "0";
                EditText editText = holder.editText;
                Context context = holder.itemView.getContext();
                // Limit input field width using the symbols count
                ViewGroup.LayoutParams editParams = editText.getLayoutParams();
                Paint fontTool = editText.getPaint();
                // The width is the measured width of the zeros plus 4 dp plus both paddings.
                editParams.width = (int) (fontTool.measureText(dummy) + Utils.dpToPx(4, editText.getResources()));
                editParams.width += editText.getPaddingLeft();
                editParams.width += editText.getPaddingRight();
                editText.setLayoutParams(editParams);
                // The input layout is measured at most that wide with free height. Its height is
                // then fixed to the result, so the row keeps its size while the user types.
                int measureWidth = View.MeasureSpec.makeMeasureSpec(editParams.width, View.MeasureSpec.AT_MOST);
                int measureHeight = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
                // Clears any error left from an earlier bind before measuring.
                holder.inputLayout.setError(null);
                holder.inputLayout.measure(measureWidth, measureHeight);
                //Зафиксировать высоту контейнера ввода по измеренной
                ViewGroup.LayoutParams layoutParams = holder.inputLayout.getLayoutParams();
                layoutParams.height = holder.inputLayout.getMeasuredHeight();
                holder.inputLayout.setLayoutParams(layoutParams);
                valueText = "" + val;
                // When zero text is set, the minimum shows as an empty field, and onValuedChanged
                // turns empty text back into min.
                if (setting.zero != null && val == setting.min.intValue()) valueText = "";
                editText.setText(valueText);
                // The whole text is selected so that typing replaces it.
                editText.setSelection(0, valueText.length());
                editText.setOnEditorActionListener(this);
                // Replaces any filters left from earlier binds with this length limit.
                InputFilter inputFilter = new InputFilter.LengthFilter(maxLength);
                editText.setFilters(new InputFilter[]{inputFilter});
                // Привязать валидатор и автоматический вызов клавиатуры
                new IntRangeValidator(editText, setting.min, setting.max, setting.zero != null)
                        .setListener(this);
                // Focus and the keyboard request are posted to handler, so they run after this
                // bind returns.
                handler.post(new Runnable() {
                    public void run() {
                        editText.requestFocus();
                        InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
                        imm.showSoftInput(editText, InputMethodManager.SHOW_IMPLICIT);
                    }
                });
                return;
            }
            // Скользящий счетчик
            SeekBar control = (SeekBar) LayoutInflater.from(holder.itemView.getContext()).inflate(R.layout.seek_bar, null, false);
            // Without grouped units the slider spans min to max directly.
            max = setting.max.intValue();
            // A unit string with '|' after its first character lists groups as
            // 'name:count|...|name'. The value is split over them so that each group gets its own
            // stretch of slider positions.
            if (setting.unit != null && setting.unit.indexOf("|") > 0) {
                //Read offsets for unit dimension groups
                String[] units = setting.unit.split("\\|");
                // Worked example with unit 'a:60|b', max 1440 and a stored 120. Group a adds 60 to
                // max; 120 exceeds 60, so val takes 60 and rawValue becomes 2. Group b has no
                // count, so it adds 1440/60 = 24 to max and 2 to val, giving max 84 and position
                // 62. A stored 45 fits into group a and gives position 45.
                max = 0;
                int rawValue = val;
                int nominator = 1;
                val = 0;
                for (String item : units) {
                    String[] piece = item.split(":");
                    int denominator = 0;
                    if (piece.length > 1) {
                        try {
                            denominator = Integer.parseInt(piece[1]);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                    // Если нет кратного для перехода в следующую группу, то эта группа будет последней
                    if (denominator <= 0) {
                        max += setting.max.intValue()/nominator;
                        val += rawValue;
                        break;
                    }
                    max += denominator; //Прибавить максимум для текущей группы
                    nominator *= denominator;
                    // Once rawValue is used up, the remaining counted groups add only to max.
                    if (rawValue != 0) {
                        if (rawValue > denominator) {
                            val += denominator;
                            rawValue /= denominator;
                        } else {
                            val += rawValue;
                            rawValue = 0;
                        }
                    }
                }
            }
            // Both max and progress are offset by min, and onProgressChanged adds it back.
            control.setMax(max - setting.min);
            control.setProgress(val - setting.min);
            control.setOnSeekBarChangeListener(this);
            // The summary view rides in the plain tag. tag_settings stays unset, so
            // onProgressChanged falls back to this row's entry.
            control.setTag(holder.summaryView);
            // Called once by hand to write the summary text; it also stores the value that the
            // position maps back to.
            onProgressChanged(control, val - setting.min, false);
            ButtonFlat button = (ButtonFlat) holder.itemView;
            LinearLayout content = (LinearLayout) button.getChildAt(0);
            // Inserted before the last child, so the cleanup in bindHolder removes it on the next
            // bind.
            content.addView(control, content.getChildCount() - 1);
        }

        /**
         * values is either '*' followed by a field name for autocompletion, or a '|'-separated
         * list of 'code:label' entries, each with an optional third part.
         */
        void bindOptions(SettingHolder holder, boolean detailed) {
            String selected;
            String[] valueStrings = setting.values.split("\\|");
            if (setting.values.charAt(0) == '*') {
                //Список значений с автодополнением
                String currValue = "?";
                try {
                    // The default is empty, and a failed read leaves '?'.
                    currValue = getValue(setting.id, "").toString();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // A stored 0 is shown as an empty field.
                if (currValue.equals("0")) currValue = "";   //Не показывать нулевое значение
                holder.titleView.setTextColor(isActive() ? activeTextColor : inactiveTextColor);
                if (!detailed) {
                    holder.summaryView.setText(currValue);
                    holder.summaryView.setVisibility(View.VISIBLE);
                    return;
                }
                View settingView = LayoutInflater.from(holder.itemView.getContext()).inflate(R.layout.setting_ac, null, false);
                AutoCompleteTextView tv = (AutoCompleteTextView) settingView.findViewById(R.id.setting_item_autocomplete);
                Context context = holder.itemView.getContext();
                tv.setText(currValue);
                tv.setHint(setting.name);
                // No suggestions plus the visible-password variation keep the keyboard from
                // offering or auto-correcting words.
                tv.setInputType(InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
                // The text after the '*' names the field, on the object SettingsStore.get()
                // returns, that holds the search list.
                tv.setAdapter(new SettingSearchAdapter(holder.itemView.getContext(), setting.values.substring(1)));
                tv.requestFocus();
                tv.setOnEditorActionListener(this);
                // Typing stores the text as an int through afterTextChanged.
                tv.addTextChangedListener(this);
                // Selection, focus and the keyboard request wait for handler, so they apply after
                // this bind.
                handler.post(new Runnable() {
                    public void run() {
                        tv.setSelection(0, tv.getText().length());
                        tv.requestFocus();
                        InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
                        imm.showSoftInput(tv, InputMethodManager.SHOW_IMPLICIT);
                    }
                });
                ButtonFlat button = (ButtonFlat) holder.itemView;
                LinearLayout content = (LinearLayout) button.getChildAt(0);
                // Inserted before the note.
                content.addView(settingView, content.getChildCount() - 1);
                return;
            }
            //Загрузить текстовую метку и примечание выбранного значения
            String label = "?";
            String note = null;
            selected = "?";
            try {
                // The first entry whose code equals the stored value gives the label. A third part
                // '00' is appended to the label as ':00', and any other third part becomes the
                // note: '3:X:00' shows 'X:00', while '3:X:Y' shows X with the note Y.
                selected = getValue(setting.id, "").toString();
                for (String valueString : valueStrings) {
                    String[] keyValue = valueString.split(":");
                    if (keyValue[0].equals(selected)) {
                        label = keyValue[1];
                        if (keyValue.length > 2) {
                            if (!keyValue[2].equals("00"))
                                note = keyValue[2];
                            else label += ":00";
                        }
                        break;
                    }
                }
                // A stored value that is not in the list shows the first entry's label and note.
                if (label.equals("?")) {
                    //Значение по умолчанию из первого элемента списка
                    String[] keyValue = valueStrings[0].split(":");
                    label = keyValue[1];
                    if (keyValue.length > 2) {
                        if (keyValue[2].equals("00")) label += ":00";
                        else note = keyValue[2];
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            if (note != null) {
                holder.noteView.setText(note);
                holder.noteView.setVisibility(View.VISIBLE);
            }

            // Detailed mode adds a spinner plus controls for the children; compact mode writes
            // summaries only.
            if (detailed) {   // Развёрнутый режим
                LayoutInflater inflater = LayoutInflater.from(holder.itemView.getContext());
                Spinner selectionSpinner = (Spinner) inflater.inflate(R.layout.setting_y, null, false);
                // The spinner reads the same value list, and selection changes come back through
                // onItemSelected.
                OptionAdapter itemsList = new OptionAdapter(selectionSpinner, setting.values);
                selectionSpinner.setAdapter(itemsList);
                selectionSpinner.setOnItemSelectedListener(this);
                ButtonFlat button = (ButtonFlat) holder.itemView;
                LinearLayout contentLayout = (LinearLayout) button.getChildAt(0);
                contentLayout.addView(selectionSpinner, contentLayout.getChildCount() - 1);

                // Children are either bound hidden or added below the spinner. updateVisibility,
                // called from onItemSelected, shows only the rows whose values list contains the
                // chosen code.
                if (children != null) {
                    for (SettingEntry child : children) {
                        // A symbol child is bound to the summary view but kept hidden in detailed
                        // mode; its tag_settings tag routes taps to this row's onClick.
                        if (child.symbol != null) {
                            String summary;
                            try {
                                boolean value = (Boolean) getValue(child.id, Boolean.FALSE);
                                summary = child.symbol.split("\\|")[value ? 1 : 0];
                            } catch (Exception e) {
                                summary = "?";
                                e.printStackTrace();
                            }
                            holder.summaryView.setText(summary);
                            holder.summaryView.setOnClickListener(this);
                            holder.summaryView.setVisibility(View.GONE);
                            holder.summaryView.setTag(R.id.tag_settings, child);
                            continue;
                        }
                        // An icon child with an empty type uses the drawable '<icon>_on' or
                        // '<icon>_off' according to its value, and is kept hidden here like the
                        // symbol child.
                        if (child.icon != null && !"".equals(child.icon) && "".equals(child.type)) {
                            String resName;
                            try {
                                boolean value = (Boolean) getValue(child.id, Boolean.FALSE);
                                resName = child.icon + (value ? "_on" : "_off");
                            } catch (Exception e) {
                                e.printStackTrace();
                                // A value that is not Boolean skips this child.
                                continue;
                            }
                            Drawable drawable = Utils.getDrawable(holder.itemView.getContext(), resName, null);
                            holder.iconView.setImageDrawable(drawable);
                            holder.iconView.setOnClickListener(this);
                            holder.iconView.setVisibility(View.GONE);
                            holder.iconView.setTag(R.id.tag_settings, child);
                            continue;
                        }
                        // A child with values gets a detail row appended at the end. The last '|'
                        // part of its values is its title, so '1|2|T' titles the row T.
                        if (child.values != null) {
                            //Числовое значение дочерней настройки
                            View layout = inflater.inflate(R.layout.settings_details_item, null, false);
                            TextView titleView = (TextView) layout.findViewById(R.id.layout_title);
                            String[] labelValues = child.values.split("\\|");
                            titleView.setText(labelValues[labelValues.length - 1]);
                            String currentValueTitle = null;
                            int currentValue = 0;
                            try {
                                currentValue = (Integer) getValue(child.id, 0);
                                currentValueTitle = formatValue(child, currentValue);
                            } catch (Exception e) {
                                e.printStackTrace();
                                currentValueTitle = "?";
                            }
                            TextView summaryView = (TextView) layout.findViewById(R.id.layout_summary);
                            summaryView.setText(currentValueTitle);
                            // The tag_settings tag lets updateVisibility hide the row when the
                            // chosen code is not listed in the child's values.
                            layout.setTag(R.id.tag_settings, child);
                            contentLayout.addView(layout);
                            // A child with a range also gets a slider that carries both the
                            // summary view and the child entry, so onProgressChanged stores and
                            // formats the child rather than the row.
                            if (child.min != null && child.max != null) {
                                //Add slider for determined range
                                SeekBar control = (SeekBar) inflater.inflate(R.layout.seek_bar, null, false);
                                control.setMax(child.max.intValue() - child.min.intValue());
                                control.setProgress(currentValue - child.min.intValue());
                                control.setOnSeekBarChangeListener(this);
                                control.setTag(summaryView);
                                control.setTag(R.id.tag_settings, child);
                                onProgressChanged(control, currentValue - child.min.intValue(), false);
                                contentLayout.addView(control);
                            }
                            // A 'text' child gets an input field whose text goes through
                            // SettingWatcher to valueListener as a String; the plain title and
                            // summary of its row are hidden.
                            if ("text".equals(child.type)) {
                                // Добавить контейнер ввода
                                TextInputLayout layP = (TextInputLayout) inflater.inflate(R.layout.settings_edit_text, null, false);
                                labelValues = child.values.split("\\|");
                                layP.setHintEnabled(true);
                                layP.setHint(labelValues[labelValues.length - 1]);
                                ButtonEdit editText = (ButtonEdit) layP.findViewById(R.id.layout_entry);
                                // Done on the keyboard closes the row through onEditorAction.
                                editText.setImeOptions(EditorInfo.IME_ACTION_DONE);
                                editText.setOnEditorActionListener(this);
                                editText.setTag(summaryView);
                                editText.setTag(R.id.tag_settings, child);
                                new SettingWatcher(editText);
                                if (child.icon != null)
                                    editText.setDrawable(Utils.getDrawable(holder.itemView.getContext(), child.icon, null));
                                try {
                                    editText.setText(getValue(child.id, "").toString());
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                                contentLayout.addView(layP);
                                summaryView.setVisibility(View.GONE);
                                titleView.setVisibility(View.GONE);
                            }
                            continue;
                        }
                    }
                }
                // The selection is set last, after every child view exists.
                itemsList.selectValue(selected);
            } else {
                //Краткое описание с дочерними сущностями настройки
                if (children != null) {
                    // In compact mode with children, the label goes to the value view, and
                    // children that apply to the selected code add their state.
                    holder.valueView.setText(label);
                    holder.valueView.setVisibility(View.VISIBLE);
                    for (SettingEntry child : children) {
                        if (child.symbol != null) {
                            // Display in summary
                            if (child.values != null) {
                                // A symbol child limited by values is shown only when the selected
                                // code is among them.
                                String valueNames[] = child.values.split("\\|");
                                boolean valueFound = false;
                                for (String valueName : valueNames) {
                                    if (valueName.equals(selected)) {
                                        valueFound = true;
                                        break;
                                    }
                                }
                                if (!valueFound) continue;   // Дочерняя настройка не относится к выбранному значению
                            }
                            String cstate;
                            try {
                                boolean value = (Boolean) getValue(child.id, Boolean.FALSE);
                                String separator = "\\|";
                                cstate = child.symbol.split(separator)[value ? 1 : 0];
                            } catch (Exception e) {
                                e.printStackTrace();
                                cstate = "?";
                            }
                            // The summary shows the child's symbol text, and a tap on it toggles
                            // the value through onClick.
                            holder.summaryView.setText(cstate);
                            holder.summaryView.setVisibility(View.VISIBLE);
                            holder.summaryView.setOnClickListener(this);
                            holder.summaryView.setTag(R.id.tag_settings, child);
                            continue;
                        }
                        // Icon children whose type is empty or null show their on/off drawable,
                        // filtered the same way.
                        if (child.icon != null && ("".equals(child.type) || child.type == null)) {
                            if (child.values != null) {
                                String valueNames[] = child.values.split("\\|");
                                boolean valueFound = false;
                                for (String valueName : valueNames) {
                                    if (valueName.equals(selected)) {
                                        valueFound = true;
                                        break;
                                    }
                                }
                                if (!valueFound) continue;   // Дочерняя настройка не относится к выбранному значению
                            }
                            String resName;
                            try {
                                boolean value = (Boolean) getValue(child.id, Boolean.FALSE);
                                resName = (child.icon + (value ? "_on" : "_off"));
                            } catch (Exception e) {
                                e.printStackTrace();
                                continue;
                            }
                            Drawable drawable = Utils.getDrawable(holder.itemView.getContext(), resName, null);
                            holder.iconView.setImageDrawable(drawable);
                            holder.iconView.setVisibility(View.VISIBLE);
                            holder.iconView.setOnClickListener(this);
                            holder.iconView.setTag(R.id.tag_settings, child);
                            continue;
                        }
                        // A values child that matches the selected code adds one detail row with
                        // its formatted value; a value that is not numeric ends the search without
                        // a row.
                        if (child.values != null) {
                            String valueNames[] = child.values.split("\\|");
                            childValues:
                            for (String valueName : valueNames) {
                                if (valueName.equals(selected)) {
                                    //The selected value summary should add specific children content
                                    View layout = LayoutInflater.from(holder.itemView.getContext()).inflate(R.layout.settings_details_item, null, false);
                                    TextView titleView = (TextView) layout.findViewById(R.id.layout_title);
                                    titleView.setText(valueNames[valueNames.length - 1]);
                                    String currentValueTitle = null;
                                    try {
                                        int currentValue = (Integer) getValue(child.id, 0);
                                        currentValueTitle = formatValue(child, currentValue);
                                    } catch (Exception e) {
                                        currentValueTitle = null;
                                        e.printStackTrace();
                                    }
                                    if (currentValueTitle == null) break childValues;
                                    if ("text".equals(child.type)) {
                                        if (child.icon != null) {
                                            ImageView iconView = (ImageView) layout.findViewById(R.id.layout_image);
                                            iconView.setImageDrawable(Utils.getDrawable(holder.itemView.getContext(), child.icon, null));
                                            iconView.setVisibility(View.VISIBLE);
                                        }
                                        TextView summaryView = (TextView) layout.findViewById(R.id.layout_text);
                                        summaryView.setText(currentValueTitle);
                                    } else {
                                        // Children that are not 'text' put the value in the
                                        // summary and insert the row before the note.
                                        TextView summaryView = (TextView) layout.findViewById(R.id.layout_summary);
                                        summaryView.setText(currentValueTitle);
                                        ButtonFlat button = (ButtonFlat) holder.itemView;
                                        LinearLayout contentLayout = (LinearLayout) button.getChildAt(0);
                                        contentLayout.addView(layout, contentLayout.getChildCount() - 1);
                                    }
                                    break childValues;
                                }
                            }
                        }
                    }
                    // Once the children are handled, the compact row is complete.
                    return;
                } else {
                    //Простое отображение значения из перечисления
                    boolean compound = false;
                    // If any label is longer than three characters, the label goes to the value
                    // view, otherwise to the summary; labels 'On' and 'Off' use the summary, while
                    // 'Always' uses the value view.
                    for (String valueString : valueStrings) {
                        String[] keyValue = valueString.split(":");
                        if (keyValue.length > 1 && keyValue[1].length() > 3) {
                            compound = true;
                            break;
                        }
                    }
                    if (compound) {
                        holder.valueView.setText(label);
                        holder.valueView.setVisibility(View.VISIBLE);
                    } else {
                        holder.summaryView.setText(label);
                        holder.summaryView.setVisibility(View.VISIBLE);
                    }
                }
            }

            return;
        }

        /**
         * Показ только тех вложенных представлений, в теге настройки которых перечислено выбранное значение.
         *
         * @param group Корневое представление для обхода
         * @param key   Выбранное значение
         */
        void updateVisibility(View group, String key) {
            // Обновить видимость представления по списку значений из тега
            SettingEntry entry = (SettingEntry) group.getTag(R.id.tag_settings);
            // A view with no tag, or whose entry has no values list, keeps its visibility.
            if (entry != null && entry.values != null) {
                int visibility = View.GONE;
                // Each '|' part is compared with the key as an exact string.
                for (String value : entry.values.split("\\|")) {
                    if (value.equals(key)) {
                        visibility = View.VISIBLE;
                        break;
                    }
                }
                group.setVisibility(visibility);
            }
            // The recursion reaches every descendant, so nested rows are handled as well.
            if (group instanceof ViewGroup) {
                ViewGroup contetntLayout = (ViewGroup) group;
                for (int i = 0; i < contetntLayout.getChildCount(); i++) {
                    View child = contetntLayout.getChildAt(i);
                    updateVisibility(child, key);
                }
            }
        }

        /**
         * Обновление цвета заголовка элемента настройки, содержащего представление.
         *
         * @param view Любое представление внутри элемента настройки
         */
        void refreshHighlight(View view) {
            //Начать с самого представления, если оно является контейнером
            ViewParent container;
            // Starts from the view itself when it is a container, otherwise from its parent.
            container = view.getParent();
            if (view instanceof ViewParent)
                container = (ViewParent) view;
            while (container != null) {
                if (container instanceof View) {
                    View viewWithTag = (View) container;
                    Object tag = viewWithTag.getTag();
                    // The first ancestor tagged with a SettingItem is the row's ButtonFlat, tagged
                    // in bindHolder; its title is recolored from that item's isActive.
                    if (tag != null && tag instanceof SettingItem) {
                        SettingItem item = (SettingItem) tag;
                        TextView titleView = (TextView) viewWithTag.findViewById(R.id.layout_title);
                        titleView.setTextColor(item.isActive() ? activeTextColor : inactiveTextColor);
                        break;
                    }
                }
                // If no ancestor carries such a tag, every color stays as it was.
                container = container.getParent();
            }
        }

        /**
         * Check whether the setting or one of its children applicable to the current value is flagged.
         *
         * @return true If the setting is active
         */
        boolean isActive() {
            // A row with no entry is never active.
            if (setting == null) return false;
            if ("title".equals(setting.type)) return false;   // Строка заголовка не бывает активной
            // The row's own flag is checked first.
            if (isFlagged(setting.id)) return true;
            if (children == null) return false;
            for (SettingEntry child : children) {
                // A symbol child counts whenever it is flagged.
                if (child.symbol != null) {
                    // Display in summary
                    if (isFlagged(child.id)) return true;
                } else if (child.values != null) {
                    // A values child counts only while the parent's current value is one of its
                    // codes, for example values '1|2|T' with the parent at 2.
                    try {
                        String value = getValue(setting.id, "").toString();
                        String values[] = child.values.split("\\|");
                        boolean valueFound = false;
                        for (String item : values) {
                            if (item.equals(value)) {
                                valueFound = true;
                                break;
                            }
                        }
                        if (valueFound && isFlagged(child.id)) return true;
                    } catch (Exception e) {
                        // A failed read is logged and the scan continues.
                        Utils.log("id=", setting.id, e);
                    }
                }
            }
            return false;
        }

        /**
         * Turns a raw integer into display text: scaled by k, formatted, then split into unit
         * groups or followed by a single unit, and replaced by the zero text at or below min.
         */
        String formatValue(SettingEntry child, int cValue) {
            double sValue = cValue;
            NumberFormat format = integerFormat;
            // A k of 0 or less leaves the value unscaled, and a k below 1 switches to two
            // decimals, so 7 with k 0.5 gives 3.50.
            if (child.k > 0) {
                //Масштабирование значения
                sValue *= child.k;
                if (child.k < 1) format = decimalFormat;//Использовать формат для дробных значений
            }
            String value = format.format(sValue);
            if (child.unit != null) {
                // A '|' after the first character selects the grouped output.
                if (child.unit.indexOf("|") > 0) {
                    //Вывод значения по группам единиц измерения
                    String[] units = child.unit.split("\\|");
                    ArrayList<String> parts = new ArrayList<>();
                    // Grouping works on the scaled value cut down to an int.
                    int rawValue = (int) sValue;
                    // Worked example with unit 'a:60|b': 150 leaves remainder 30 for a and then 2
                    // for b, printed as '2 b 30 a'. 120 has no remainder for a and gives '2 b'. 45
                    // gives '45 a' and stops because the quotient is 0.
                    for (int i = 0; i < units.length; i++) {
                        if (i > 0 && rawValue == 0) {
                            break;
                        }
                        String item = units[i];
                        String[] piece = item.split(":");
                        int denominator = 0;
                        if (piece.length > 1) {
                            try {
                                denominator = Integer.parseInt(piece[1]);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                        // If no multiplier to proceed to the next group, then this group will be the last
                        if (denominator == 0) {
                            String distance = rawValue + " " + piece[0];
                            parts.add(distance);
                            break;
                        }
                        // Извлечение только остатка от предыдущего значения
                        int subValue = rawValue % denominator;
                        // A zero remainder is left out of the text.
                        if (subValue > 0) {
                            String distance = subValue + " " + piece[0];
                            parts.add(distance);
                        }
                        rawValue /= denominator;
                    }
                    // The parts were gathered smallest first, so they are joined in reverse.
                    value = "";
                    for (int i = parts.size() - 1; i >= 0; i--) {
                        if (!value.equals("")) value += " ";
                        value += parts.get(i);
                    }
                } else value += " " + child.unit;
            }
            // The zero text replaces any value at or below min; the test uses the unscaled input.
            if (cValue <= child.min && child.zero != null)
                value = child.zero;// Заменить минимальное значение специальным текстом
            return value;
        }

        @Override
        public void onClick(View view) {
            // Handles taps on the summary and icon views, which carry a child entry in
            // tag_settings; a view without one is ignored.
            SettingEntry child = (SettingEntry) view.getTag(R.id.tag_settings);
            if (child == null) return;
            if (child.symbol != null) {
                try {
                    boolean value = (Boolean) getValue(child.id, Boolean.FALSE);
                    String[] toggles = child.symbol.split("\\|");
                    // index is the new state: a stored true gives index 0 and stores false, and
                    // the text switches to toggles[index].
                    int index = value ? 0 : 1;
                    setValue(child.id, index == 1, Boolean.FALSE);
                    TextView textView = (TextView) view;
                    textView.setText(toggles[index]);
                    refreshHighlight(view);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                return;
            }
            // The icon flips the stored value and shows '<icon>_on' or '<icon>_off' for the new
            // state.
            if (child.icon != null) {
                try {
                    boolean value = (Boolean) getValue(child.id, Boolean.FALSE);
                    setValue(child.id, !value, Boolean.FALSE);
                    ImageView imageView = (ImageView) view;
                    imageView.setImageDrawable(Utils.getDrawable(view.getContext(), child.icon + (value ? "_off" : "_on"), null));
                    refreshHighlight(view);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

        @Override
        public void onProgressChanged(SeekBar slider, int progress, boolean fromUser) {
            // A slider built for a child carries that child in tag_settings; the row's own slider
            // has none and uses this row's entry.
            SettingEntry setting = (SettingEntry) slider.getTag(R.id.tag_settings);
            if (setting == null) setting = this.setting;
            // Turns the position back into a raw value, since min was subtracted when the slider
            // was set.
            int value = progress + setting.min;
            String unit = setting.unit;
            // Grouped units reverse the mapping in bindNumeric. With 'a:60|b', position 62 exceeds
            // 60, so 60 is removed and the multiplier becomes 60; b has no count, giving 2*60 =
            // 120. Position 45 fits into a and stays 45.
            if (unit != null && unit.indexOf("|") > 0) {
                // Перевести позицию ползунка в значение по группам единиц измерения
                String[] units = unit.split("\\|");
                int nominator = 1;
                boolean converted = false;
                for (String item : units) {
                    String[] piece = item.split(":");
                    int denominator = 0;
                    if (piece.length > 1) {
                        try {
                            denominator = Integer.parseInt(piece[1]);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                    // Последняя группа или значение укладывается в текущую группу
                    if (denominator == 0 || value <= denominator) {
                        value *= nominator;
                        converted = true;
                        break;
                    }
                    value -= denominator; //Пропустить эту группу, перейти к следующей
                    nominator *= denominator;
                }
                // A position past every counted group, with no open last group, stores 0.
                if (!converted) value = 0;
            }
            try {
                // Stored on every change, including the manual call made during bind.
                setValue(setting.id, value, 0);
            } catch (Exception e) {
                e.printStackTrace();
            }
            // The plain tag must be the summary TextView.
            TextView textView = (TextView) slider.getTag();
            textView.setText(formatValue(setting, value));
            refreshHighlight(slider);
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {
        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
        }

        @Override
        public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
            // The parent must use an OptionAdapter; the stored value is the selected entry's code
            // as an int.
            OptionAdapter adapter = (OptionAdapter) parent.getAdapter();
            try {
                setValue(setting.id, adapter.selectedValue(), 0);
            } catch (Exception e) {
                e.printStackTrace();
            }
            refreshHighlight(parent);
            String value = "" + adapter.selectedValue();
            // Shows or hides the child rows under the spinner's container for the chosen code.
            updateVisibility(((View) parent.getParent()), value);
            // Обновить примечание, если оно присутствует для выбранного значения
            TextView noteView = (TextView) ((View) parent.getParent()).findViewById(R.id.layout_note);
            // The note follows the chosen entry: a third part other than '00' is shown, and
            // otherwise the note is hidden.
            if (noteView != null) {
                String[] valueStrings = setting.values.split("\\|");
                String note = null;
                try {
                    for (String valueString : valueStrings) {
                        String[] keyValue = valueString.split(":");
                        if (keyValue[0].equals(value)) {
                            if (keyValue.length > 2)
                                if (!keyValue[2].equals("00"))
                                    note = keyValue[2];
                            break;
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                if (note != null) {
                    noteView.setText(note);
                    noteView.setVisibility(View.VISIBLE);
                } else {
                    noteView.setVisibility(View.GONE);
                }
            }
        }

        @Override
        public void onNothingSelected(AdapterView<?> parent) {
        }

        @Override
        public void onValuedChanged(EditText editText) {
            // Listener method for the IntRangeValidator set up in bindNumeric. Empty text stores
            // min only when zero text exists; non-numeric text throws and stores nothing.
            try {
                int value;
                if (editText.getText().toString().length() == 0) {
                    if (setting.zero == null) return;
                    value = setting.min;
                } else value = Integer.parseInt(editText.getText().toString());
                setValue(setting.id, value, 0);
                refreshHighlight(editText);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        @Override
        public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
            // Done closes the detailed row, and other actions are left to default handling.
            if (actionId == EditorInfo.IME_ACTION_DONE) {
                selectItem(v, selectedSection, -1);
                return true;
            }
            return false;
        }

        @Override
        public boolean equals(Object o) {
            // Identity equality, as for sections.
            return (o instanceof SettingItem) && (this == o);
        }

        @Override
        public void afterTextChanged(Editable s) {
            // Autocomplete text is stored as an int, with empty text stored as 0; text that is not
            // a number is not stored.
            try {
                int val = s.length() > 0 ? Integer.parseInt(s.toString()) : 0;
                setValue(setting.id, val, 0);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            try {
                // Check box changes are written straight to the store and recolor the title.
                setValue(setting.id, isChecked, Boolean.FALSE);
                refreshHighlight(buttonView);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        @Override
        public void onStateChanged() {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

        }


    }

    /**
     * Looks up the row's views by id once per holder, so each bind only changes their visibility
     * and content.
     */
    class SettingHolder extends RecyclerView.ViewHolder {
        public TextView titleView, valueView, summaryView, noteView;
        public ImageView iconView, endIcon;
        public CompoundButton checkBox;
        public View divider;
        TextInputLayout inputLayout;
        EditText editText;

        public SettingHolder(View view, FlexibleAdapter adapter) {
            super(view);
            titleView = (TextView) view.findViewById(R.id.layout_title);
            valueView = (TextView) view.findViewById(R.id.layout_text);
            summaryView = (TextView) view.findViewById(R.id.layout_summary);
            iconView = (ImageView) view.findViewById(R.id.layout_icon);
            checkBox = (CompoundButton) view.findViewById(R.id.layout_check);
            endIcon = (ImageView) view.findViewById(R.id.layout_end_icon);
            divider = view.findViewById(R.id.layout_divider);
            inputLayout = (TextInputLayout) view.findViewById(R.id.input_layout);
            editText = (EditText) view.findViewById(R.id.layout_entry);
            noteView = (TextView) view.findViewById(R.id.layout_note);
        }

    }

    /**
     * Адаптер выпадающего списка значений вида "код:метка[:примечание]", разделённых "|".
     */
    static class OptionAdapter extends BaseSpinnerAdapter {
        String[] options;

        /**
         * Each '|' part stays a raw 'code:label[:note]' string, and code and label are split out
         * when needed.
         */
        OptionAdapter(Spinner spinner, String values) {
            super(spinner);
            itemLayout = R.layout.settings_y_sub_item;
            options = values.split("\\|");
        }

        @Override
        public int selectedValue() {
            // The code of the selected entry, parsed as an int; a code that is not numeric throws.
            return Integer.parseInt(options[spinner.getSelectedItemPosition()].split(":")[0]);
        }

        @Override
        public void setSelectedValue(int value) {
            selectValue("" + value);
        }

        /**
         * Matches the code as a string; an unknown value leaves the selection unchanged.
         */
        public void selectValue(String value) {
            for (int i = 0; i < options.length; i++) {
                if (value.equals(options[i].split(":")[0])) {
                    spinner.setSelection(i);
                    return;
                }
            }
        }

        @Override
        public int getCount() {
            return options.length;
        }

        /**
         * The label shown in the list, with ':00' appended for a '00' third part, as in the
         * compact summary.
         */
        @Override
        public Object getItem(int position) {
            if (position < options.length) {
                String[] keyValue = options[position].split(":");
                String label = keyValue[1];
                if (keyValue.length > 2) {
                    if (keyValue[2].equals("00")) label += ":00";
                }
                return label;
            }
            return null;
        }

    }

    /**
     * Передаёт изменения текста поля дочерней настройки в valueListener.
     */
    class SettingWatcher extends TextWatcherBase {

        /**
         * Routes the field's changes to valueListener, which stores the text under the entry in
         * the field's tag.
         */
        SettingWatcher(EditText view) {
            super(view);
            setListener(valueListener);
        }

        @Override
        String validate(Editable string) {
            return null;
        }
    }

    /**
     * Адаптер автодополнения значений настройки.
     */
    public class SettingSearchAdapter extends BaseAdapter implements Filterable {
        /**
         * Every code and name pair taken from the source field; null if the field could not be
         * read.
         */
        private NameValue allItems[];
        /**
         * The current filter result, null until the first publish.
         */
        private NameValue visibleItems[];
        LayoutInflater inflater;
        /**
         * The lower-cased query that getView uses to mark the match.
         */
        String filterText; // Текущий текст фильтра

        public SettingSearchAdapter(Context context, String field) {

            inflater = LayoutInflater.from(context);
            String valuesFormatted = null;
            try {
                // The field named by field is read by reflection from the SettingsStore instance,
                // and any failure leaves allItems null.
                SettingsStore config = SettingsStore.get();
                Field dataField = config.getClass().getDeclaredField(field);
                dataField.setAccessible(true);
                valuesFormatted = dataField.get(config).toString();
            } catch (Exception e) {
                e.printStackTrace();
            }
            if (valuesFormatted == null) return;
            // The text is ';'-separated groups, each 'code|name|name...': '7|A|B;9|C' gives (7,A),
            // (7,B) and (9,C). A group whose code is not numeric is skipped.
            String[] codeStrings = valuesFormatted.split(";");
            ArrayList<NameValue> items = new ArrayList<>();
            for (String codeItem : codeStrings) {
                String[] displayItem = codeItem.split("\\|");
                try {
                    int code = Integer.parseInt(displayItem[0]);
                    for (int i = 1; i < displayItem.length; i++) {
                        NameValue item = new NameValue();
                        item.value = code;
                        item.name = displayItem[i];

                        items.add(item);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            allItems = new NameValue[items.size()];
            items.toArray(allItems);
        }

        @Override
        public Filter getFilter() {
            return (new Filter() {

                @Override
                protected FilterResults performFiltering(CharSequence charSequence) {
                    FilterResults filterResults = new FilterResults();
                    // runs on the filter's thread: the list and the text the views read change in publishResults
                    if (charSequence != null) {
                        String filterText = charSequence.toString().toLowerCase();
                        ArrayList<NameValue> items = new ArrayList<>();
                        if (allItems != null) {
                            Set<Integer> codes = new HashSet<>();   // Duplicates should be omitted
                            // Matches on a case-insensitive name substring or on the exact code. A
                            // name match records the code, so later names with that code are
                            // skipped; an exact code match records nothing, so every name of that
                            // code is listed. The loop stops once 13 items are collected.
                            for (NameValue entry : allItems) {
                                if (codes.contains(entry.value))
                                    continue; // This code is already in the results set
                                boolean exactValue = filterText.equals("" + entry.value);
                                if (exactValue || (entry.name.toLowerCase().indexOf(filterText) >= 0)) {
                                    items.add(entry);
                                    if (!exactValue) codes.add(entry.value); // First item stays only
                                    if (items.size() > 12) break;
                                }
                            }
                        }
                        filterResults.values = items.toArray(new NameValue[items.size()]);
                        filterResults.count = items.size();
                    }
                    return (filterResults);
                }

                @Override
                protected void publishResults(CharSequence charSequence, FilterResults filterResults) {
                    // The query is stored here for getView.
                    filterText = charSequence != null ? charSequence.toString().toLowerCase() : null;
                    if (filterResults != null && filterResults.values != null)
                        visibleItems = (NameValue[]) filterResults.values;
                    // An empty result invalidates the list, so the dropdown has nothing to show.
                    if (filterResults != null && filterResults.count > 0) {
                        notifyDataSetChanged();
                    } else {
                        notifyDataSetInvalidated();
                    }
                }
            });
        }

        @Override
        public int getCount() {
            if (visibleItems == null) return 0;
            return (visibleItems.length);
        }

        @Override
        public String getItem(int position) {
            if (visibleItems == null) return null;
            if (position >= visibleItems.length) return null;
            // The item's text is its code, and the filter's default conversion puts that code into
            // the field when a suggestion is chosen.
            return ("" + visibleItems[position].value);
        }

        @Override
        public long getItemId(int position) {
            // The position doubles as the id.
            return (position);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // A recycled row view is reused; otherwise a new one is inflated.
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.drop_abs_item, null);
            }
            TextView textView = (TextView) convertView.findViewById(R.id.layout_text);
            String nameString = visibleItems[position].name;
            if (filterText != null && filterText.length() > 0) {
                // Выделить найденную подстроку разметкой
                int substringPosition = nameString.toLowerCase().indexOf(filterText);
                if (substringPosition >= 0) {
                    // The first match is wrapped in '|' marks, so query 'ab' on 'Cab' gives
                    // 'C|ab|'.
                    nameString = nameString.substring(0, substringPosition)
                            + "|" + nameString.substring(substringPosition, substringPosition + filterText.length()) + "|"
                            + nameString.substring(substringPosition + filterText.length());
                }
            }
            // The code is marked the same way and put in front, then the text is passed to
            // Utils.formatText with the accent color.
            textView.setText(Utils.formatText("|" + visibleItems[position].value + "|: " + nameString, true,
                    activeTextColor, null, null));
            return convertView;
        }
    }
}
