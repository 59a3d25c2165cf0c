/*
 * Part of the Realm Java stand-in (no Realm counterpart): the objects of one database file, kept
 * in memory, and the file format. The file is JSON text:
 * {"version":0,"classes":{"<full class name>":[{"<field>":value,...},...],...}}
 * holding each object's non-static, non-transient, non-@Ignore fields; Dates as epoch ms, and a
 * link to another RealmObject as that object's @PrimaryKey value (re-linked on load).
 */
package io.realm;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;

import io.realm.annotations.Ignore;
import io.realm.annotations.PrimaryKey;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.Writer;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

final class RealmStore {
    /** Guards every store, the instance registry and all managed objects. */
    static final Object LOCK = new Object();
    private static final Gson GSON = new Gson();
    private static final Map<Class<?>, Schema> SCHEMAS = new HashMap<>();

    final File file;
    /** Open instances of this file by thread. */
    final Map<Thread, Realm> instances = new HashMap<>();
    /** Objects by class, then by primary key, in insertion order. */
    private final Map<Class<?>, LinkedHashMap<Object, RealmObject>> tables = new LinkedHashMap<>();

    RealmStore(File file) {
        this.file = file;
        if (file.length() > 0) {
            try (Reader reader = new InputStreamReader(new FileInputStream(file), StandardCharsets.UTF_8)) {
                load(JsonParser.parseReader(reader).getAsJsonObject().getAsJsonObject("classes"));
            } catch (IOException | RuntimeException | ReflectiveOperationException e) {
                throw new IllegalStateException("Cannot read Realm file " + file, e);
            }
        }
    }

    LinkedHashMap<Object, RealmObject> table(Class<?> clazz) {
        LinkedHashMap<Object, RealmObject> table = tables.get(clazz);
        if (table == null) {
            table = new LinkedHashMap<>();
            tables.put(clazz, table);
        }
        return table;
    }

    private void load(JsonObject classes) throws ReflectiveOperationException {
        Map<RealmObject, JsonObject> read = new LinkedHashMap<>();
        for (Map.Entry<String, JsonElement> entry : classes.entrySet()) {
            Class<?> clazz = Class.forName(entry.getKey(), true, RealmStore.class.getClassLoader());
            Schema schema = schema(clazz);
            for (JsonElement element : entry.getValue().getAsJsonArray()) {
                JsonObject json = element.getAsJsonObject();
                RealmObject object = newInstance(clazz);
                for (Field field : schema.fields) {
                    JsonElement value = json.get(field.getName());
                    if (value != null && !value.isJsonNull() && !isLink(field)) {
                        field.set(object, field.getType() == Date.class ? new Date(value.getAsLong())
                                : GSON.fromJson(value, field.getGenericType()));
                    }
                }
                object.store = this;
                table(clazz).put(schema.pk.get(object), object);
                read.put(object, json);
            }
        }
        for (Map.Entry<RealmObject, JsonObject> entry : read.entrySet()) {
            for (Field field : schema(entry.getKey().getClass()).fields) {
                JsonElement value = entry.getValue().get(field.getName());
                if (value != null && !value.isJsonNull() && isLink(field)) {
                    Object key = GSON.fromJson(value, schema(field.getType()).pk.getGenericType());
                    field.set(entry.getKey(), table(field.getType()).get(key));
                }
            }
        }
    }

    void save() {
        JsonObject classes = new JsonObject();
        try {
            for (Map.Entry<Class<?>, LinkedHashMap<Object, RealmObject>> table : tables.entrySet()) {
                Schema schema = schema(table.getKey());
                JsonArray array = new JsonArray();
                for (RealmObject object : table.getValue().values()) {
                    JsonObject json = new JsonObject();
                    for (Field field : schema.fields) {
                        Object value = field.get(object);
                        JsonElement element;
                        if (value == null) {
                            element = JsonNull.INSTANCE;
                        } else if (value instanceof Date) {
                            element = new JsonPrimitive(((Date) value).getTime());
                        } else if (value instanceof RealmObject) {
                            element = GSON.toJsonTree(schema(value.getClass()).pk.get(value));
                        } else {
                            element = GSON.toJsonTree(value, field.getGenericType());
                        }
                        json.add(field.getName(), element);
                    }
                    array.add(json);
                }
                classes.add(table.getKey().getName(), array);
            }
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
        JsonObject root = new JsonObject();
        root.addProperty("version", 0);
        root.add("classes", classes);
        File temp = new File(file.getPath() + ".tmp");
        try {
            try (Writer writer = new OutputStreamWriter(new FileOutputStream(temp), StandardCharsets.UTF_8)) {
                GSON.toJson(root, writer);
            }
            if (!temp.renameTo(file)) {
                throw new IOException("Cannot replace " + file);
            }
        } catch (IOException e) {
            throw new IllegalStateException("Cannot write Realm file " + file, e);
        }
    }

    RealmObject upsert(RealmObject source, Map<RealmObject, RealmObject> done) {
        if (source.store == this) {
            return source;
        }
        RealmObject target = done.get(source);
        if (target != null) {
            return target;
        }
        try {
            Schema schema = schema(source.getClass());
            Object key = schema.pk.get(source);
            if (key == null) {
                throw new IllegalArgumentException("Primary key of " + source.getClass().getName() + " must not be null");
            }
            LinkedHashMap<Object, RealmObject> table = table(source.getClass());
            target = table.get(key);
            if (target == null) {
                target = newInstance(source.getClass());
                target.store = this;
                table.put(key, target);
            }
            done.put(source, target);
            for (Field field : schema.fields) {
                Object value = field.get(source);
                field.set(target, value instanceof RealmObject ? upsert((RealmObject) value, done) : copyValue(value));
            }
            return target;
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    static RealmObject copy(RealmObject source, Map<RealmObject, RealmObject> done) {
        RealmObject copy = done.get(source);
        if (copy != null) {
            return copy;
        }
        try {
            copy = newInstance(source.getClass());
            done.put(source, copy);
            for (Field field : schema(source.getClass()).fields) {
                Object value = field.get(source);
                field.set(copy, value instanceof RealmObject ? copy((RealmObject) value, done) : copyValue(value));
            }
            return copy;
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Removes the object and clears the links that point at it. */
    void delete(RealmObject object) {
        try {
            table(object.getClass()).remove(schema(object.getClass()).pk.get(object));
            for (LinkedHashMap<Object, RealmObject> table : tables.values()) {
                for (RealmObject row : table.values()) {
                    for (Field field : schema(row.getClass()).fields) {
                        if (isLink(field) && field.get(row) == object) {
                            field.set(row, null);
                        }
                    }
                }
            }
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
        object.store = null;
        object.invalid = true;
    }

    /** Called when the last instance closes: every object of the store becomes invalid. */
    void invalidate() {
        for (LinkedHashMap<Object, RealmObject> table : tables.values()) {
            for (RealmObject object : table.values()) {
                object.store = null;
                object.invalid = true;
            }
        }
        tables.clear();
    }

    /** The value at a field path such as "book.bookId"; null when a link on the way is null. */
    /** Sets the field back to its type's default (false, 0 or null). */
    static void resetField(Object object, Field field) {
        try {
            Class<?> type = field.getType();
            field.set(object, type == boolean.class ? Boolean.FALSE : type.isPrimitive()
                    ? (type == char.class ? (Object) '\0' : (Object) (byte) 0) : null);
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }

    static Object valueAt(Object object, String[] path) {
        try {
            for (String name : path) {
                if (object == null) {
                    return null;
                }
                object = schema(object.getClass()).field(name).get(object);
            }
            return object;
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }

    private static Object copyValue(Object value) {
        return value instanceof Date ? new Date(((Date) value).getTime()) : value;
    }

    private static boolean isLink(Field field) {
        return RealmObject.class.isAssignableFrom(field.getType());
    }

    private static RealmObject newInstance(Class<?> clazz) throws ReflectiveOperationException {
        Constructor<?> constructor = clazz.getDeclaredConstructor();
        constructor.setAccessible(true);
        return (RealmObject) constructor.newInstance();
    }

    static Schema schema(Class<?> clazz) {
        synchronized (SCHEMAS) {
            Schema schema = SCHEMAS.get(clazz);
            if (schema == null) {
                schema = new Schema(clazz);
                SCHEMAS.put(clazz, schema);
            }
            return schema;
        }
    }

    /** The persisted fields of a RealmObject class and its @PrimaryKey field. */
    static final class Schema {
        final List<Field> fields = new ArrayList<>();
        /** @Ignore fields: each query hands out objects with them at their defaults, as fresh proxies would be. */
        final List<Field> ignored = new ArrayList<>();
        Field pk;

        Schema(Class<?> clazz) {
            if (!RealmObject.class.isAssignableFrom(clazz)) {
                throw new IllegalArgumentException(clazz.getName() + " is not a RealmObject");
            }
            for (Class<?> c = clazz; c != RealmObject.class; c = c.getSuperclass()) {
                for (Field field : c.getDeclaredFields()) {
                    int modifiers = field.getModifiers();
                    if (Modifier.isStatic(modifiers) || Modifier.isTransient(modifiers) || field.isSynthetic()) {
                        continue;
                    }
                    field.setAccessible(true);
                    if (field.isAnnotationPresent(Ignore.class)) {
                        ignored.add(field);
                        continue;
                    }
                    field.setAccessible(true);
                    fields.add(field);
                    if (field.isAnnotationPresent(PrimaryKey.class)) {
                        pk = field;
                    }
                }
            }
            // A class with no @PrimaryKey field is rejected here, unlike Realm, where a primary
            // key is optional for a model class.
            if (pk == null) {
                throw new IllegalArgumentException(clazz.getName() + " has no @PrimaryKey field");
            }
        }

        Field field(String name) {
            for (Field field : fields) {
                if (field.getName().equals(name)) {
                    return field;
                }
            }
            throw new IllegalArgumentException("Invalid field name: '" + name + "' in " + pk.getDeclaringClass().getName());
        }
    }
}
