package com.pelvedor.swiftrydedriver.models;

import android.arch.persistence.room.Entity;
import android.arch.persistence.room.PrimaryKey;

/**
 * A language the driver speaks: parsed by Gson from the server's language lists ({id, name,
 * symbol}) and stored in the `language` table while it is selected. The server id is the key, so
 * deleting a model removes the row with the same language id.
 */
@Entity(tableName = "language")
public class LanguageModel {

    /**
     * The id comes from the server; no local id is generated.
     */
    @PrimaryKey
    private int id;

    private String name;

    /**
     * Locale code, e.g. "en".
     */
    private String symbol;

    /**
     * Local state only: whether the language is ticked in a list.
     */
    private Boolean isSelected = false;

    /**
     * Room reads and fills the private columns through these getters and setters.
     */
    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getSymbol() {
        return symbol;
    }

    public void setSymbol(String symbol) {
        this.symbol = symbol;
    }

    /**
     * Returns a boxed Boolean. If null was set, unboxing it in a condition throws.
     */
    public Boolean isSelected() {
        return isSelected;
    }

    public void setSelected(Boolean selected) {
        isSelected = selected;
    }
}
