/*
 * Represents a station record with its id, its name and its list of JsonComment entries, and is
 * serialized by Jackson with the formatter ignored. Both constructors start with an empty comment
 * list, so setCommentFromUser can run at once. That method rewrites every comment whose user
 * matches, or appends a new one when none matches. Each write is stamped with the current time in
 * the same format that JsonComment parses.
 */
package com.rentelix.android.elbil.firebase;

import com.fasterxml.jackson.annotation.JsonIgnore;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

public class JsonStation {
    public String internationalId;
    public String name;
    public ArrayList<JsonComment> comments;

    @JsonIgnore
    private SimpleDateFormat dateFormat;

    public JsonStation() {
        comments = new ArrayList<JsonComment>();
        dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    }

    public JsonStation(String internationalId, String name) {
        this.internationalId = internationalId;
        this.name = name;
        comments = new ArrayList<JsonComment>();
        dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    }

    public String getInternationalId() {
        return internationalId;
    }

    public String getName() {
        return name;
    }

    public ArrayList<JsonComment> getComments() {
        return comments;
    }

    public void setCommentFromUser(String comment, String user) {
        boolean hasCommentFromUser = false;
        // One timestamp is taken before the loop, so every updated entry and any new one get the
        // same value.
        String dateTime = dateFormat.format(new Date());
        for (int i = 0; i < comments.size(); i++) {
            JsonComment jsonComment = comments.get(i);
            // Matching calls equals on the stored user, so it is exact and case-sensitive, and
            // every matching entry is rewritten.
            if (jsonComment.user.equals(user)) {
                hasCommentFromUser = true;
                // Update with new comment
                jsonComment.comment = comment;
                jsonComment.datetime = dateTime;
                comments.set(i, jsonComment);
            }// end-if
        }// end-for
        // no comment from user. add a new one
        if (!hasCommentFromUser) {
            JsonComment jsonComment = new JsonComment();
            jsonComment.comment = comment;
            jsonComment.user = user;
            jsonComment.datetime = dateTime;
            comments.add(jsonComment);
        }
    }

}
