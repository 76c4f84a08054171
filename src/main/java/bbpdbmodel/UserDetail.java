/*
 * A Sugar ORM entity whose public text fields hold the signed-in user's profile; Sugar stores each
 * public field as a column of the row.
 */
package bbpdbmodel;

import com.orm.SugarRecord;

/**
 * The signed-in user, kept as a Sugar row; login stores one and logout deletes it.
 */
public class UserDetail extends SugarRecord {
    public String uid;
    public String social_id;
    public String status;
    public String login_type;
    public String user_name;
    public String full_name;
    public String user_email;
    public String user_token;
    public String user_image;
    public String created_date;
    public String uploads;

    /**
     * Sugar builds rows through this constructor.
     */
    public UserDetail() {
    }

    /**
     * Copies all eleven values as given, with no checks, so any of them may be null; the
     * parameters follow the same order as UserData's fields, so its getters line up with them one
     * to one.
     */
    public UserDetail(String uid, String social_id, String status, String login_type, String user_name, String full_name, String user_email, String user_token, String user_image, String created_date, String uploads) {
        this.uid = uid;
        this.social_id = social_id;
        this.status = status;
        this.login_type = login_type;
        this.user_name = user_name;
        this.full_name = full_name;
        this.user_email = user_email;
        this.user_token = user_token;
        this.user_image = user_image;
        this.created_date = created_date;
        this.uploads = uploads;
    }
}
