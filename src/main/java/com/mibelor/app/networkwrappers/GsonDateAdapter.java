/*
 * Gson hands deserialize the raw element. JSON null gives a null Date. A matching string gives the
 * epoch milliseconds from the first group, and anything else fails the parse. serialize always
 * writes the form without an offset.
 */
package com.mibelor.app.networkwrappers;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;
import com.google.gson.JsonPrimitive;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;

import java.lang.reflect.Type;
import java.util.Date;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Reads and writes dates in the form the .asmx service uses: "\/Date(milliseconds)\/", where an
 * optional time-zone suffix such as +0100 does not change the instant.
 */
public class GsonDateAdapter implements JsonSerializer<Date>, JsonDeserializer<Date> {

    /**
     * The JSON escape \/ is already decoded to / when the string reaches this pattern. Group 1 is
     * the signed millisecond count, e.g. "/Date(-1000+0100)/" gives -1000. Group 2 is the offset,
     * which is matched but never read.
     */
    private static final Pattern DATE = Pattern.compile("^/Date\\((-?\\d+)([+-]\\d{4})?\\)/$");

    @Override
    public Date deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) {
        if (json == null || json.isJsonNull()) {
            return null;
        }
        Matcher matcher = DATE.matcher(json.getAsString());
        if (!matcher.matches()) {
            throw new JsonParseException("Not a service date: " + json);
        }
        // A digit run beyond long range passes the pattern, but then parseLong throws
        // NumberFormatException.
        return new Date(Long.parseLong(matcher.group(1)));
    }

    @Override
    public JsonElement serialize(Date date, Type typeOfSrc, JsonSerializationContext context) {
        return new JsonPrimitive("/Date(" + date.getTime() + ")/");
    }
}
