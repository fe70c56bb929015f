/*
 * Maps seven model classes to their paired generated classes and stored names so Realm can build,
 * copy and describe them. Most methods dispatch on an exact class match, and getClazzImpl on an
 * exact name match. Each one throws for anything outside the set, except hasPrimaryKeyImpl, which
 * returns false. newInstance, createColumnInfo, copyOrUpdate and createDetachedCopy hand the work
 * to static methods of the paired class. getSimpleClassNameImpl and getClazzImpl form a two-way
 * table between classes and stored names, such as UserProfile and "Client". Shared state is the
 * unmodifiable modelClasses set and, during newInstance, the object context that is filled before
 * construction and cleared afterward.
 */
package io.realm;

import app.chat.Attachment;
import app.chat.ChatRoom;
import app.chat.MemberColor;
import app.chat.Membership;
import app.chat.MessagePacket;
import app.chat.StringValue;
import app.chat.UserProfile;
import dh.b_2;
import dh.l_2;
import io.realm.annotations.RealmModule;
import io.realm.internal.ColumnInfo;
import io.realm.internal.OsObjectSchemaInfo;
import io.realm.internal.OsSchemaInfo;
import io.realm.internal.RealmObjectProxy;
import io.realm.internal.RealmProxyMediator;
import io.realm.internal.Row;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

@RealmModule
public class IMRealmSchemaMediator extends RealmProxyMediator {
    /**
     * Fixed set of the seven model classes this module manages. It is wrapped as unmodifiable, so
     * getModelClasses can hand out the same instance without callers being able to change it.
     */
    private static final Set<Class<? extends l_2>> modelClasses;
    static {
        // The initial capacity of 7 matches the number of classes added below.
        final Set<Class<? extends l_2>> modelClasseBuilder = new HashSet<Class<? extends l_2>>(7);
        modelClasseBuilder.add(UserProfile.class);
        modelClasseBuilder.add(MemberColor.class);
        modelClasseBuilder.add(ChatRoom.class);
        modelClasseBuilder.add(Attachment.class);
        modelClasseBuilder.add(Membership.class);
        modelClasseBuilder.add(MessagePacket.class);
        modelClasseBuilder.add(StringValue.class);
        modelClasses = Collections.unmodifiableSet(modelClasseBuilder);
    }

    @Override
    public <E extends l_2> E newInstance(Class<E> clazz, Object baseRealm, Row row, ColumnInfo columnInfo, boolean acceptDefaultValue, List<String> excludeFields) {
        // The context is filled before any object is constructed and cleared in the finally block.
        // Values set for one call therefore never linger into a later call, even when checkClass
        // or the final branch throws.
        final BaseRealm.RealmObjectContext objectContext = BaseRealm.objectContext.get();
        try {
            objectContext.set((BaseRealm) baseRealm, row, columnInfo, acceptDefaultValue, excludeFields);
            // Validation runs inside the try, so the context is still cleared if it fails.
            checkClass(clazz);

            // Matching uses exact equals rather than isAssignableFrom, so a subclass of a model
            // class falls through to the missing-proxy exception.
            if (clazz.equals(UserProfile.class)) {
                return clazz.cast(new w0_2());
            } else if (clazz.equals(MemberColor.class)) {
                return clazz.cast(new c1_2());
            } else if (clazz.equals(ChatRoom.class)) {
                return clazz.cast(new b1_2());
            } else if (clazz.equals(Attachment.class)) {
                return clazz.cast(new x0_2());
            } else if (clazz.equals(Membership.class)) {
                return clazz.cast(new y0_2());
            } else if (clazz.equals(MessagePacket.class)) {
                return clazz.cast(new z0_2());
            } else if (clazz.equals(StringValue.class)) {
                return clazz.cast(new a1_2());
            } else {
                throw getMissingProxyClassException(clazz);
            }
        } finally {
            objectContext.clear();
        }
    }

    @Override
    public Map<Class<? extends l_2>, OsObjectSchemaInfo> getExpectedObjectSchemaInfoMap() {
        // A fresh map is built on every call, with capacity 7 for the seven entries. Each value is
        // the static schema description supplied by the paired class.
        Map<Class<? extends l_2>, OsObjectSchemaInfo> map = new HashMap<Class<? extends l_2>, OsObjectSchemaInfo>(7);
        map.put(UserProfile.class, w0_2.getExpectedObjectSchemaInfo());
        map.put(MemberColor.class, c1_2.getExpectedObjectSchemaInfo());
        map.put(ChatRoom.class, b1_2.getExpectedObjectSchemaInfo());
        map.put(Attachment.class, x0_2.getExpectedObjectSchemaInfo());
        map.put(Membership.class, y0_2.getExpectedObjectSchemaInfo());
        map.put(MessagePacket.class, z0_2.getExpectedObjectSchemaInfo());
        map.put(StringValue.class, a1_2.getExpectedObjectSchemaInfo());
        return map;
    }

    @Override
    public ColumnInfo createColumnInfo(Class<? extends l_2> clazz, OsSchemaInfo schemaInfo) {
        // Column info built here is later read back in copyOrUpdate through
        // realm.getSchema().getColumnInfo and cast to the paired class's nested type, so the class
        // chosen in both places must agree.
        checkClass(clazz);

        if (clazz.equals(UserProfile.class)) {
            return w0_2.createColumnInfo(schemaInfo);
        } else if (clazz.equals(MemberColor.class)) {
            return c1_2.createColumnInfo(schemaInfo);
        } else if (clazz.equals(ChatRoom.class)) {
            return b1_2.createColumnInfo(schemaInfo);
        } else if (clazz.equals(Attachment.class)) {
            return x0_2.createColumnInfo(schemaInfo);
        } else if (clazz.equals(Membership.class)) {
            return y0_2.createColumnInfo(schemaInfo);
        } else if (clazz.equals(MessagePacket.class)) {
            return z0_2.createColumnInfo(schemaInfo);
        } else if (clazz.equals(StringValue.class)) {
            return a1_2.createColumnInfo(schemaInfo);
        } else {
            throw getMissingProxyClassException(clazz);
        }
    }

    @Override
    public String getSimpleClassNameImpl(Class<? extends l_2> clazz) {
        checkClass(clazz);

        // These stored names must stay in step with getClazzImpl, which maps them back. For
        // example, UserProfile gives "Client" here, and "Client" gives UserProfile there.
        if (clazz.equals(UserProfile.class)) {
            return "Client";
        } else if (clazz.equals(MemberColor.class)) {
            return "Tag";
        } else if (clazz.equals(ChatRoom.class)) {
            return "Room";
        } else if (clazz.equals(Attachment.class)) {
            return "IMFile";
        } else if (clazz.equals(Membership.class)) {
            return "MemberProperty";
        } else if (clazz.equals(MessagePacket.class)) {
            return "Message";
        } else if (clazz.equals(StringValue.class)) {
            return "MuteTag";
        } else {
            throw getMissingProxyClassException(clazz);
        }
    }

    @Override
    public <E extends l_2> E copyOrUpdate(Realm realm, E obj, boolean update, Map<l_2, RealmObjectProxy> cache, Set<b_2> flags) {
        // This cast is correct because obj is either
        // generated by RealmProxy or the original type extending directly from RealmObject
        @SuppressWarnings("unchecked") Class<E> clazz = (Class<E>) ((obj instanceof RealmObjectProxy) ? obj.getClass().getSuperclass() : obj.getClass());

        // Because obj is matched by its model class, a UserProfile proxy and a plain UserProfile
        // both reach this branch. The update flag, cache and flags are passed to the paired class
        // unchanged.
        if (clazz.equals(UserProfile.class)) {
            return clazz.cast(w0_2.copyOrUpdate(realm, (w0_2.a_2) realm.getSchema().getColumnInfo(UserProfile.class), (UserProfile) obj, update, cache, flags));
        } else if (clazz.equals(MemberColor.class)) {
            return clazz.cast(c1_2.copyOrUpdate(realm, (c1_2.a_2) realm.getSchema().getColumnInfo(MemberColor.class), (MemberColor) obj, update, cache, flags));
        } else if (clazz.equals(ChatRoom.class)) {
            return clazz.cast(b1_2.copyOrUpdate(realm, (b1_2.a_2) realm.getSchema().getColumnInfo(ChatRoom.class), (ChatRoom) obj, update, cache, flags));
        } else if (clazz.equals(Attachment.class)) {
            return clazz.cast(x0_2.copyOrUpdate(realm, (x0_2.a_2) realm.getSchema().getColumnInfo(Attachment.class), (Attachment) obj, update, cache, flags));
        } else if (clazz.equals(Membership.class)) {
            return clazz.cast(y0_2.copyOrUpdate(realm, (y0_2.a_2) realm.getSchema().getColumnInfo(Membership.class), (Membership) obj, update, cache, flags));
        } else if (clazz.equals(MessagePacket.class)) {
            return clazz.cast(z0_2.copyOrUpdate(realm, (z0_2.a_2) realm.getSchema().getColumnInfo(MessagePacket.class), (MessagePacket) obj, update, cache, flags));
        } else if (clazz.equals(StringValue.class)) {
            return clazz.cast(a1_2.copyOrUpdate(realm, (a1_2.a_2) realm.getSchema().getColumnInfo(StringValue.class), (StringValue) obj, update, cache, flags));
        } else {
            throw getMissingProxyClassException(clazz);
        }
    }

    @Override
    public <E extends l_2> void updateEmbeddedObject(Realm realm, E realmObject, E newObject, Map<l_2, RealmObjectProxy> cache, Set<b_2> flags) {
        // None of the seven classes is embedded, which agrees with isEmbedded. Every recognized
        // class therefore throws the not-embedded exception naming its fully qualified class, and
        // nothing is ever updated here.
        Class clazz = newObject.getClass().getSuperclass();

        if (clazz.equals(UserProfile.class)) {
            throw getNotEmbeddedClassException("com.garrivex.sdk.model.Client");
        } else if (clazz.equals(MemberColor.class)) {
            throw getNotEmbeddedClassException("com.garrivex.sdk.model.Tag");
        } else if (clazz.equals(ChatRoom.class)) {
            throw getNotEmbeddedClassException("com.garrivex.sdk.model.Room");
        } else if (clazz.equals(Attachment.class)) {
            throw getNotEmbeddedClassException("com.garrivex.sdk.model.IMFile");
        } else if (clazz.equals(Membership.class)) {
            throw getNotEmbeddedClassException("com.garrivex.sdk.model.MemberProperty");
        } else if (clazz.equals(MessagePacket.class)) {
            throw getNotEmbeddedClassException("com.garrivex.sdk.model.Message");
        } else if (clazz.equals(StringValue.class)) {
            throw getNotEmbeddedClassException("com.garrivex.sdk.model.MuteTag");
        } else {
            throw getMissingProxyClassException(clazz);
        }
    }

    @Override
    public <E extends l_2> E createDetachedCopy(E realmObject, int maxDepth, Map<l_2, RealmObjectProxy.CacheData<l_2>> cache) {
        // The model class is the superclass of the proxy class
        @SuppressWarnings("unchecked") Class<E> clazz = (Class<E>) realmObject.getClass().getSuperclass();

        if (clazz.equals(UserProfile.class)) {
            // Each copy starts at depth 0 and passes maxDepth and the cache unchanged to the
            // paired class.
            return clazz.cast(w0_2.createDetachedCopy((UserProfile) realmObject, 0, maxDepth, cache));
        } else if (clazz.equals(MemberColor.class)) {
            return clazz.cast(c1_2.createDetachedCopy((MemberColor) realmObject, 0, maxDepth, cache));
        } else if (clazz.equals(ChatRoom.class)) {
            return clazz.cast(b1_2.createDetachedCopy((ChatRoom) realmObject, 0, maxDepth, cache));
        } else if (clazz.equals(Attachment.class)) {
            return clazz.cast(x0_2.createDetachedCopy((Attachment) realmObject, 0, maxDepth, cache));
        } else if (clazz.equals(Membership.class)) {
            return clazz.cast(y0_2.createDetachedCopy((Membership) realmObject, 0, maxDepth, cache));
        } else if (clazz.equals(MessagePacket.class)) {
            return clazz.cast(z0_2.createDetachedCopy((MessagePacket) realmObject, 0, maxDepth, cache));
        } else if (clazz.equals(StringValue.class)) {
            return clazz.cast(a1_2.createDetachedCopy((StringValue) realmObject, 0, maxDepth, cache));
        } else {
            throw getMissingProxyClassException(clazz);
        }
    }

    @Override
    public Set<Class<? extends l_2>> getModelClasses() {
        // Returns the same unmodifiable set on every call, so no per-call copy is made.
        return modelClasses;
    }

    @Override
    public boolean hasPrimaryKeyImpl(Class<? extends l_2> clazz) {
        // Only UserProfile, ChatRoom, Attachment and MessagePacket report a primary key;
        // MemberColor, Membership and StringValue do not. Unlike the equals checks elsewhere,
        // isAssignableFrom also accepts subclasses, and no checkClass call is made. A class
        // outside the set returns false unless it extends one of these four.
        return UserProfile.class.isAssignableFrom(clazz) ||
               ChatRoom.class.isAssignableFrom(clazz) ||
               Attachment.class.isAssignableFrom(clazz) ||
               MessagePacket.class.isAssignableFrom(clazz);
    }

    @Override
    public Class<? extends l_2> getClazzImpl(String className) {
        // Names are compared case-sensitively against the stored names, not the Java class names.
        // For example, "Message" yields MessagePacket, while "MessagePacket" matches no branch and
        // throws.
        checkClassName(className);

        if (className.equals("Client")) {
            return UserProfile.class;
        } else if (className.equals("Tag")) {
            return MemberColor.class;
        } else if (className.equals("Room")) {
            return ChatRoom.class;
        } else if (className.equals("IMFile")) {
            return Attachment.class;
        } else if (className.equals("MemberProperty")) {
            return Membership.class;
        } else if (className.equals("Message")) {
            return MessagePacket.class;
        } else if (className.equals("MuteTag")) {
            return StringValue.class;
        } else {
            throw getMissingProxyClassException(className);
        }
    }

    @Override
    public <E extends l_2> boolean isEmbedded(Class<E> clazz) {
        // Every known class reports false. The branches still separate known classes from unknown
        // ones, which throw instead of returning false.
        if (clazz.equals(UserProfile.class)) {
            return false;
        } else if (clazz.equals(MemberColor.class)) {
            return false;
        } else if (clazz.equals(ChatRoom.class)) {
            return false;
        } else if (clazz.equals(Attachment.class)) {
            return false;
        } else if (clazz.equals(Membership.class)) {
            return false;
        } else if (clazz.equals(MessagePacket.class)) {
            return false;
        } else if (clazz.equals(StringValue.class)) {
            return false;
        } else {
            throw getMissingProxyClassException(clazz);
        }
    }

    @Override
    public boolean transformerApplied() {
        return true;
    }

}
