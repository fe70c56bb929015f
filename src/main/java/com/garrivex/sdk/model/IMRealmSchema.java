/*
 * Declares a Realm module that groups seven chat model classes: profiles, attachments,
 * memberships, message packets, rooms, member colors and string values. A Realm configuration can
 * then open a schema made of just these classes.
 */
package com.garrivex.sdk.model;

import app.chat.Attachment;
import app.chat.ChatRoom;
import app.chat.MemberColor;
import app.chat.Membership;
import app.chat.MessagePacket;
import app.chat.StringValue;
import app.chat.UserProfile;

import io.realm.annotations.RealmModule;

/**
 * With library set to true, no default module is generated for these classes. A RealmConfiguration
 * must name this module explicitly to include them.
 */
@RealmModule(
        classes = {
                UserProfile.class,
                Attachment.class,
                Membership.class,
                MessagePacket.class,
                ChatRoom.class,
                MemberColor.class,
                StringValue.class
        },
        library = true)
public class IMRealmSchema {
}
