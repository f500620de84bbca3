package com.elnerel.edl.controller;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.preference.PreferenceManager;
import android.util.Log;

import com.elnerel.edl.R;
import com.elnerel.edl.application.EDLApplication;
import com.elnerel.edl.constants.Helper;
import com.elnerel.edl.models.Comment;
import com.elnerel.edl.models.Episode;
import com.elnerel.edl.models.Reply;
import com.quickblox.auth.QBAuth;
import com.quickblox.auth.model.QBSession;
import com.quickblox.core.QBEntityCallback;
import com.quickblox.core.QBEntityCallbackImpl;
import com.quickblox.core.exception.BaseServiceException;
import com.quickblox.core.exception.QBResponseException;
import com.quickblox.core.request.QBPagedRequestBuilder;
import com.quickblox.core.request.QBRequestGetBuilder;
import com.quickblox.core.server.BaseService;
import com.quickblox.customobjects.QBCustomObjects;
import com.quickblox.customobjects.model.QBCustomObject;
import com.quickblox.users.QBUsers;
import com.quickblox.users.model.QBUser;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * This singleton class is the controller for everything related to comments
 * of the EDL app.
 */
public class CommentsManager {


    public static final String TAG = CommentsManager.class.getSimpleName();

    /**
     * static instance of {@link CommentsManager}
     */
    private static CommentsManager sNotesManager;
    /**
     * application context
     */
    protected Context mContext;

    /**
     * Filled by getComments and read by getNote, getNoteID and the name setters. Created lazily,
     * so the getters never return null.
     */
    private ArrayList<Comment> mCommentsList;

    /**
     * After getReplies has run, index 0 holds the head comment and the replies follow in server
     * order.
     */
    private ArrayList<Reply> mRepliesList;
      
    /**
     * session of QuickBlox instance.
     */
    public static QBSession mQBSession;

    /**
     * Private Constructor
     *
     * @param appContext
     */
    private CommentsManager(final Context appContext) {
        this.mContext = appContext;
    }

    /**
     * Method to get instance of CommentsManager.
     *
     * @param appContext Application Context
     * @return {@link CommentsManager}
     */
    public static synchronized CommentsManager getCommentsManager(final Context appContext) {
        // synchronized keeps two first callers from building two instances. Only the first
        // caller's context is kept; later ones are ignored.
        if (sNotesManager == null) {
            sNotesManager = new CommentsManager(appContext);
        }
        return sNotesManager;
    }

    /**
     * Returns the List of Notes
     *
     * @return {@link ArrayList Arraylist} of {@link Comment}
     */
    public ArrayList<Comment> getAllComments() {
        if (mCommentsList == null) {
            mCommentsList = new ArrayList<Comment>();
        }
        return mCommentsList;
    }

    /**
     * Returns the List of replies
     *
     * @return {@link ArrayList Arraylist} of {@link Reply}
     */
    public ArrayList<Reply> getAllReplies() {
        if (mRepliesList == null) {
            mRepliesList = new ArrayList<Reply>();
        }
        return mRepliesList;
    }

    /**
     * Current size of Comments List
     *
     * @return Size of ArrayList
     */
    public int getCommentsListSize() {
        if (mCommentsList == null) {
            mCommentsList = new ArrayList<Comment>();
        }
        return mCommentsList.size();
    }

    public void clearCommentsList() {
        getAllComments().clear();
    }

    public void clearRepliesList() {
        getAllReplies().clear();
    }

    /**
     * Returns Note based on ID
     *
     * @param NoteID ID of Note to find
     * @return {@link Comment} if not found null
     */
    public Comment getNote(final String NoteID) {
        // Linear scan. The first match wins, and null is returned when no note has that ID.
        for (Comment comm : mCommentsList) {
            if (comm.getId().equals(NoteID)) {
                return comm;
            }
        }
        return null;
    }

    /**
     * Get the ID of Note at provided position in List
     *
     * @param pos position in note list
     * @return QuickBlox Id of the note
     */
    public String getNoteID(final int pos) {
        // pos must lie in 0..size-1, or ArrayList throws IndexOutOfBoundsException.
        return mCommentsList.get(pos).getId();
    }


    /**
     * Add a new note to List
     *
     * @param qbObj {@link QBCustomObject}
     */
    void addCommentToList(final QBCustomObject qbObj) {
        if (mCommentsList == null) { // because commentsManager is singleton
            mCommentsList = new ArrayList<Comment>();
        }
        // Each object becomes a new Comment appended at the end, so list order follows the order
        // the server returned.
        mCommentsList.add(new Comment(qbObj));
        Log.i(TAG, "SIZE "+mCommentsList.size());
    }

    /**
     * Add reply to list of replies
     *
     * @param qbObj {@link QBCustomObject}
     */
    public void addReplyToList(final QBCustomObject qbObj) {
        if (mRepliesList == null) { // because commentsManager is singleton
            mRepliesList = new ArrayList<Reply>();
        }
        // Appended at the end, after the head comment when getReplies built the list.
        mRepliesList.add(new Reply(qbObj));
    }

    public void setNoteUserName(final int usrID, final String usrName) {
        if(mCommentsList != null) {
            for (Comment comm : mCommentsList) {
                if (comm.getUserID() == usrID) {
                    comm.setUserName(usrName);
                }
            }
        }
    }

    public void setCommentUserName(final int usrID, final String usrName) {
        if(mRepliesList != null) {
            for (Reply reply : mRepliesList) {
                if (reply.getCommentUserID() == usrID) {
                    reply.setFullUserName(usrName);
                }
            }
        }
    }

    /**
     * Current size of Replies List
     *
     * @return Size of ArrayList
     */
    public int getRepliesListSize() {
        if (mRepliesList == null) {
            mRepliesList = new ArrayList<Reply>();
        }
        return mRepliesList.size();
    }

    /**
     * Returns Reply based on Comment ID
     *
     * @param commentID ID of Reply to find
     * @return {@link Reply} if not found null
     */
    public Reply getReply(final String commentID) {
        // Linear scan by comment ID. The first match wins, and null is returned when none matches.
        for (Reply reply : mRepliesList) {
            if (reply.getCommentID().equals(commentID)) {
                return reply;
            }
        }
        return null;
    }

    /**
     * Get the ID of Reply at provided position in List
     *
     * @param pos position in reply list
     * @return QuickBlox Id of the reply
     */
    public String getReplyID(final int pos) {
        // Same bounds rule as getNoteID. Position 0 is the head comment when the list was built by
        // getReplies.
        return mRepliesList.get(pos).getCommentID();
    }

    /**
     * Send SUCCESS message back to Main Thread.
     *
     * @param h Handler
     */
    private void sendSuccessMessage(final Handler h) {
        // obtainMessage ties the message to h, so it is handled on the thread that owns h. The
        // what codes are: 0 error, 1 user names loaded, 2 count or empty result, 3 post done.
        Message msg = h.obtainMessage();
        msg.what = 1;
        h.sendMessage(msg);
        Log.i("MSG", "sent");
    }

    private void sendCountSuccessMessage(final Handler h) {
        Message msg = h.obtainMessage();
        msg.what = 2;
        h.sendMessage(msg);
        Log.i("MSG", "Count Success sent");
    }

    private void sendPostSuccessMessage(final Handler h) {
        Message msg = h.obtainMessage();
        msg.what = 3;
        h.sendMessage(msg);
        Log.i("MSG", "relply Success sent");
    }

    /**
     * Ends the Looper of the worker thread that asked QuickBlox, once its last answer is handled.
     * A call on the main thread leaves the main Looper running.
     */
    private static void quitLooper() {
        if (Looper.myLooper() != Looper.getMainLooper()) {
            Looper.myLooper().quit();
        }
    }

    /**
     * Convenience Method to send Error Messages back to UI Thread
     *
     * @param h      Handler
     * @param errMsg Error Message to send
     */
    private void sendErrorMessage(final Handler h, final String errMsg) {
        Message msg = h.obtainMessage();
        msg.what = 0;
        Bundle b = new Bundle();
        // Receivers read the error text under QBoxOnError.
        b.putString("QBoxOnError", errMsg);
        msg.setData(b);
        h.sendMessage(msg);
        Log.i("MSG", "sent");
    }


    /**
     * Method to be called from main thread.
     * Calls other methods in sequence.
     *
     * @param epID    Episode id whoes notes have to be fetched
     * @param handler To send back the result
     */
    public void getEpisodeComments(final String epID, final Handler handler) {
        // Offline, the handler gets what = 0 at once and no thread starts.
        if (Helper.isOnline(mContext)) {
            EDLApplication.authApp();
            new Thread(new Runnable() {
                int attempts = 0;

                @Override
                public void run() {
                    // Looper.prepare gives this worker thread a message queue. Looper.loop at the
                    // end blocks while processing it, so the thread stays alive after the
                    // asynchronous request is issued, until its answer quits the Looper.
                    Looper.prepare();
                    //Wait to check for session object to be not null
                    while (mQBSession == null && attempts < 10) {
                        try {
                            Thread.sleep(2000L);
                            attempts++;
                            Log.i(TAG, "Sleeping....");
                            Log.i(TAG, "Attempt: " + attempts);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }
                    //if non null session is initiated
                    if (mQBSession != null) {
                        //check if the session token has expired
                        if (!sessionIsValid()) {
                            // The session is cleared before createSession because createSession
                            // does nothing while a session is still set. The wait loop below then
                            // holds until its callback stores a fresh one.
                            mQBSession = null;
                            attempts = 0;
                            //create the session again
                            createSession();
                            //wait for session recreation to be nonNull
                            while (mQBSession == null && attempts < 10) {
                                try {
                                    Thread.sleep(2000L);
                                    attempts++;
                                    Log.i(TAG, "Sleeping for session recreation");
                                    Log.i(TAG, "Attempt= " + attempts);
                                } catch (InterruptedException e) {
                                    e.printStackTrace();
                                }
                            }
                            //continue after waiting for the new session
                            getComments(epID, handler);
                            Log.i(TAG, "Called from !seesionValid");
                        } else {
                            // this is a valid session
                            getComments(epID, handler);
                            Log.i(TAG, "Called from else");
                        }
                    } else {
                        // Only this method reports a timeout. The other fetchers send nothing to
                        // the handler when no session appears.
                        sendErrorMessage(handler, mContext.
                                getString(R.string.failed_to_load_comments_timeout));
                        quitLooper();
                    }
                    Looper.loop();
                }
            }).start();
        } else {
            // Network not available
            sendErrorMessage(handler, mContext.getString(R.string.networkNotAvailable));

        }
    }

    /**
     * Method to be called from main thread.
     * Calls other methods in sequence.
     *
     * @param epID    Episode id the new note is posted to
     * @param handler To send back the result
     */
    public void postNewComment(final String epID, final int time, final String note,
                               final Handler handler) {
        // Offline, the handler gets what = 0 at once and no thread starts.
        if (Helper.isOnline(mContext)) {
            EDLApplication.authApp();
            new Thread(new Runnable() {
                int attempts = 0;

                @Override
                public void run() {
                    Looper.prepare();
                    //Wait to check for session object to be not null
                    while (mQBSession == null && attempts < 10) {
                        try {
                            Thread.sleep(2000L);
                            attempts++;
                            Log.i(TAG, "Sleeping....");
                            Log.i(TAG, "Attempt: " + attempts);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }
                    //if non null session is initiated
                    if (mQBSession != null) {
                        //check if the session token has expired
                        if (!sessionIsValid()) {
                            mQBSession = null;
                            attempts = 0;
                            //create the session again
                            createSession();
                            //wait for session recreation to be nonNull
                            while (mQBSession == null && attempts < 10) {
                                try {
                                    Thread.sleep(2000L);
                                    attempts++;
                                    Log.i(TAG, "Sleeping for session recreation");
                                    Log.i(TAG, "Attempt= " + attempts);
                                } catch (InterruptedException e) {
                                    e.printStackTrace();
                                }
                            }
                            //continue after waiting for the new session
                            createComment(epID, time, note, handler);
                        } else {
                            // this is a valid session
                            createComment(epID, time, note, handler);
                        }
                    } else {
                        quitLooper();
                    }
                    Looper.loop();
                }
            }).start();
        } else {
            // Network not available
            sendErrorMessage(handler, mContext.getString(R.string.networkNotAvailable));
        }
    }

    public void getEpisodeCommentsCount(final Handler handler) {
        // Read once on the calling thread before the worker starts. Episodes added to the list
        // later are not counted in this run.
        final ArrayList<Episode> ep = EpisodeManager.
                getEpisodeManager(mContext).getCurrentEpisodesInList();
        // Offline, no thread starts and nothing is sent to the handler.
        if (Helper.isOnline(mContext)) {
            EDLApplication.authApp();
            new Thread(new Runnable() {
                int attempts = 0;

                @Override
                public void run() {
                    Looper.prepare();
                    //Wait to check for session object to be not null
                    while (mQBSession == null && attempts < 20) {
                        try {
                            Thread.sleep(2000L);
                            attempts++;
                            Log.i(TAG, "Sleeping....");
                            Log.i(TAG, "Attempt: " + attempts);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }
                    //if non null session is initiated
                    // The last of the answers quits the Looper.
                    final AtomicInteger unanswered = new AtomicInteger(ep.size());
                    if (mQBSession != null && ep.size() != 0) {
                        //check if the session token has expired
                        if (!sessionIsValid()) {
                            mQBSession = null;
                            attempts = 0;
                            //create the session again
                            createSession();
                            //wait for session recreation to be nonNull
                            while (mQBSession == null && attempts < 10) {
                                try {
                                    Thread.sleep(2000L);
                                    attempts++;
                                    Log.i(TAG, "Sleeping for session recreation");
                                    Log.i(TAG, "Attempt= " + attempts);
                                } catch (InterruptedException e) {
                                    e.printStackTrace();
                                }
                            }
                            //continue after waiting for the new session
                            for (int i = 0; i < ep.size(); i++) {
                                getCommentsCount(ep.get(i), handler, unanswered);
                            }
                        } else {
                            // this is a valid session
                            for (int i = 0; i < ep.size(); i++) {
                                getCommentsCount(ep.get(i), handler, unanswered);
                            }
                        }
                    } else {
                        quitLooper();
                    }
                    Looper.loop();
                }
            }).start();
        }
    }

    /**
     * Counts the notes of an episode on QuickBlox and stores the count in it.
     *
     * @param ep         Episode whose notes are counted
     * @param handler    To send back the result
     * @param unanswered Count requests still waiting for an answer; the last answer quits the Looper
     */
    public void getCommentsCount(final Episode ep, final Handler handler, final AtomicInteger unanswered) {

        QBRequestGetBuilder requestBuilder = new QBRequestGetBuilder();
        requestBuilder.eq("episodeID", ep.getId());

        //This is the call for QuickBlox search operation
        QBCustomObjects.countObjects("EDL", requestBuilder, new QBEntityCallback<Integer>() {

            @Override
            public void onSuccess(Integer count, Bundle args) {
                // A zero count is not stored, so the episode keeps whatever count it had, and no
                // message is sent. Errors are ignored as well.
                if (count != 0) {
                    Log.i("", "Call# ");
                    ep.setNumberOfComments(count);
                    sendCountSuccessMessage(handler);
                }
                if (unanswered.decrementAndGet() == 0) {
                    quitLooper();
                }
            }

            @Override
            public void onSuccess() {

            }

            @Override
            public void onError(List<String> errors) {
                if (unanswered.decrementAndGet() == 0) {
                    quitLooper();
                }
            }
        });

    }

    public void getCommentReplies(final String pID, final Handler handler,
                                  final Reply head) {
        // Offline, the handler gets what = 0 at once and no thread starts.
        if (Helper.isOnline(mContext)) {
            EDLApplication.authApp();
            new Thread(new Runnable() {
                int attempts = 0;

                @Override
                public void run() {
                    Looper.prepare();
                    //Wait to check for session object to be not null
                    while (mQBSession == null && attempts < 20) {
                        try {
                            Thread.sleep(2000L);
                            attempts++;
                            Log.i(TAG, "Sleeping....");
                            Log.i(TAG, "Attempt: " + attempts);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }
                    //if non null session is initiated
                    if (mQBSession != null) {
                        //check if the session token has expired
                        if (!sessionIsValid()) {
                            mQBSession = null;
                            attempts = 0;
                            //create the session again
                            createSession();
                            //wait for session recreation to be nonNull
                            while (mQBSession == null && attempts < 10) {
                                try {
                                    Thread.sleep(2000L);
                                    attempts++;
                                    Log.i(TAG, "Sleeping for session recreation");
                                    Log.i(TAG, "Attempt= " + attempts);
                                } catch (InterruptedException e) {
                                    e.printStackTrace();
                                }
                            }
                            //continue after waiting for the new session
                            getReplies(pID, handler, head);
                        } else {
                            // this is a valid session
                            getReplies(pID, handler, head);
                        }
                    } else {
                        quitLooper();
                    }
                    Looper.loop();
                }
            }).start();
        } else {
            // Network not available
            sendErrorMessage(handler, mContext.getString(R.string.networkNotAvailable));

        }
    }

    /**
     * Private Method to be called from inside the thread
     *
     * @param epID    Episode id whoes notes have to be fetched
     * @param handler to send back the result
     */
    private void getComments(final String epID, final Handler handler) {



        final QBRequestGetBuilder requestBuilder = new QBRequestGetBuilder();
        Log.i("ID", "ID is "+epID);
        //Tell QuickBlox to search where episodeID == epID
        requestBuilder.eq("episodeID", epID);
        // Newest notes come first.
        requestBuilder.sortDesc("created_at");

        QBCustomObjects.getObjects("EDL", requestBuilder, new QBEntityCallbackImpl<ArrayList<QBCustomObject>>() {

            @Override
            public void onError(List<String> errors) {
                super.onError(errors);
                sendErrorMessage(handler, errors.get(0));
                quitLooper();
            }

            @Override
            public void onSuccess(final ArrayList<QBCustomObject> customObjects, final Bundle params) {
                super.onSuccess(customObjects, params);
                quitLooper();
                //if no object is returned, no comments of another episode stay listed
                if (customObjects == null || customObjects.size() == 0) {
                  clearCommentsList();
                  sendCountSuccessMessage(handler);
                } else {
                    //clear the list before populating
                    clearCommentsList();
                    //push QuickBlox Custom objects to Comments;
                    for (QBCustomObject customObject : customObjects) {
                        addCommentToList(customObject);
                    }

                    final ArrayList<Integer> usersIDs = new ArrayList<Integer>();
                    Log.i(TAG, "ids size: " + usersIDs.size());
                    // One ID per comment, so a user with several notes appears several times in
                    // the request.
                    for (Comment comment : mCommentsList) {
                        usersIDs.add(comment.getUserID());
                    }
                    getCommentUsersName(usersIDs, handler);
                }
            }
        });
    }

    /**
     * Get the User's name using ID
     *
     * @param usersIDs ID of users
     * @param handler  handler to call back
     */
    public void getCommentUsersName(final List<Integer> usersIDs, final Handler handler) {
        final QBPagedRequestBuilder pagedRequestBuilder = new QBPagedRequestBuilder();
        final ArrayList<QBUser> users = new ArrayList<QBUser>();

        Thread t = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // getUsersByIDs is the blocking variant (it throws QBResponseException), so it
                    // runs on a thread of its own.
                    users.addAll(QBUsers.getUsersByIDs(usersIDs, pagedRequestBuilder, new Bundle()));
                    for (QBUser usr : users) {
                        // Each returned user renames every note that carries that user ID.
                        setNoteUserName(usr.getId(), usr.getFullName());
                    }
                    sendSuccessMessage(handler);
                } catch (QBResponseException e) {
                    // Only a QBResponseException reaches the handler. Any other exception ends
                    // this thread with no message sent.
                    sendErrorMessage(handler, e.getMessage());
                } catch (Exception e) {
                }
            }
        });
        t.start();
    }

    /**
     * Get the User's name using ID
     *
     * @param usersIDs ID of users
     * @param handler  handler to call back
     */
    public void getReplyUsersName(final List<Integer> usersIDs, final Handler handler) {
        final QBPagedRequestBuilder pagedRequestBuilder = new QBPagedRequestBuilder();
        final ArrayList<QBUser> users = new ArrayList<QBUser>();

        Thread t = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    users.addAll(QBUsers.getUsersByIDs(usersIDs, pagedRequestBuilder, new Bundle()));
                    for (QBUser usr : users) {
                        // Each returned user renames every reply that carries that user ID,
                        // including the head comment.
                        setCommentUserName(usr.getId(), usr.getFullName());
                    }
                    sendSuccessMessage(handler);
                } catch (QBResponseException e) {
                    sendErrorMessage(handler, e.getMessage());
                } catch (Exception e) {
                }
            }
        });
        t.start();
    }

    /**
     * Get the user's name from QuickBlox
     *
     * @param userID The ID of user
     */
    public void getUserName(final int userID, final Handler handler) {

        // On error the handler gets what = 0.
        QBUsers.getUser(userID, new QBEntityCallbackImpl<QBUser>() {
            //asynchronously call to QuickBlox User.getUser()
            @Override
            public void onSuccess(QBUser usr, Bundle params) {
                setCommentUserName(userID, usr.getFullName());
                sendPostSuccessMessage(handler);
            }

            @Override
            public void onError(List<String> errors) {
                super.onError(errors);
                sendErrorMessage(handler, errors.get(0));
            }
        });
    }

    public void getCommentRepliesCount(final String noteID,
                                       final int stamp, final Handler handler) {
        final QBRequestGetBuilder requestBuilder = new QBRequestGetBuilder();
        // stamp is only logged. The count filters by parent ID alone.
        Log.i("Requesting TIMESTAMP", " is " + stamp);
        requestBuilder.eq("_parent_id", noteID);
        requestBuilder.sortAsc("created_at");

        QBCustomObjects.countObjects("Comments", requestBuilder,
                new QBEntityCallback<Integer>() {

                    @Override
                    public void onSuccess(Integer count, Bundle args) {
                        if (count != 0) {
                            // getNote returns null when the note is not in the loaded comments
                            // list. The count is then not stored, but what = 2 is still sent.
                            if (getNote(noteID) != null) {
                                getNote(noteID).setNumberOfReplies(count);
                            }
                            sendCountSuccessMessage(handler);
                        }
                    }

                    @Override
                    public void onSuccess() {
                    }

                    @Override
                    public void onError(List<String> errors) {
                    }
                });
    }

    /**
     * Get Replies to the Note with the given parent ID
     *
     * @param parentID ID of Note through which search has to be filtered
     * @param handler  Handler to send back the result
     */
    public void getReplies(final String parentID, final Handler handler, final Reply head) {
        final QBRequestGetBuilder requestBuilder = new QBRequestGetBuilder();
        Log.i("Requesting ParentID", " is " + parentID);
        requestBuilder.eq("_parent_id", parentID);
        requestBuilder.sortAsc("created_at");

        QBCustomObjects.getObjects("Comments", requestBuilder, new QBEntityCallbackImpl<ArrayList<QBCustomObject>>() {

            @Override
            public void onError(List<String> errors) {
                sendErrorMessage(handler, errors.get(0));
                quitLooper();
            }

            @Override
            public void onSuccess(final ArrayList<QBCustomObject> qbCustomObjects, final Bundle params) {
                quitLooper();
                // The head comment goes first and replies follow oldest first, so here index 0 is
                // the head. updateReplies relies on that when it subtracts 1.
                if (qbCustomObjects != null && qbCustomObjects.size() != 0) {
                    // clear the replies list
                    clearRepliesList();
                    // add the originator object as head comment
                    mRepliesList.add(head);
                    //Add the repies one by one in UI supported ArrayList.
                    for (QBCustomObject customObject : qbCustomObjects) {
                        addReplyToList(customObject);
                    }
                } else {
                    // set the head object as the only comment to show
                    clearRepliesList();
                    mRepliesList.add(head);
                }

                // The IDs include the head's user, so its name is refreshed along with the
                // replies.
                ArrayList<Integer> usersIDs = new ArrayList<Integer>();
                for (Reply reply : mRepliesList) {
                    usersIDs.add(reply.getCommentUserID());
                }
                getReplyUsersName(usersIDs, handler);

            }
        });
    }

    /**
     * crates a custom object for QuickBlox
     *
     * @param parentId ID of Parent from which this reply will hang.
     * @param comm     Comment for this reply
     * @param handler  handler to callback upon success
     */
    public void createNewReply(final String parentId, final int time, final String comm, final Handler handler) {
        // put the fields of the reply
        final HashMap<String, Object> fields = new HashMap<String, Object>();
        // Saving under class Comments with a parent ID is what lets getReplies and
        // getCommentRepliesCount find this reply through _parent_id.
        fields.put("trackTimeStamp", time);
        fields.put("commentText", comm);
// create a new QuickBlox object
        final QBCustomObject qbCustomObject = new QBCustomObject();
// set the parent id to tell QuickBlox that this object is a reply.
        qbCustomObject.setParentId(parentId);
// tell QuickBlox in which Class the object will be saved(save to table)
        qbCustomObject.setClassName("Comments");
// set the object fields(properties);
        qbCustomObject.setFields(fields);
//ask QuickBlox to create this object upstream
        QBCustomObjects.createObject(qbCustomObject, new QBEntityCallbackImpl<QBCustomObject>() {

            @Override
            public void onError(List<String> errors) {
                super.onError(errors);
                sendErrorMessage(handler, errors.get(0));
            }

            @Override
            public void onSuccess(final QBCustomObject qbCustomObject,
                                  final Bundle bundle) {
                //add this new reply object to local list
                addReplyToList(qbCustomObject);
                // getUserName looks up the author of the new reply, renames every reply by that
                // user, and then sends what = 3.
                getUserName(qbCustomObject.getUserId(), handler);
            }


        });
    }

    public void updateReplies(final int stamp, final Reply headComment, final Handler handler) {
        final QBRequestGetBuilder requestBuilder = new QBRequestGetBuilder();
        Log.i("Requesting TIMESTAMP", " is " + stamp);
        // Matches replies by trackTimeStamp, not by parent ID, so every reply carrying this stamp
        // is returned.
        requestBuilder.eq("trackTimeStamp", stamp);
        requestBuilder.sortAsc("created_at");

        QBCustomObjects.getObjects("Comments", requestBuilder, new QBEntityCallbackImpl<ArrayList<QBCustomObject>>() {

            @Override
            public void onSuccess(final ArrayList<QBCustomObject> qbCustomObjs,
                                  final Bundle params) {

                //number of locally stored comments by 1 for head comment
                int existingCommentsCount = mRepliesList.size() - 1;
                ArrayList<Reply> newCommentsList = new ArrayList<Reply>();
                //get current comments on QuickBlox Server
                if (qbCustomObjs != null && qbCustomObjs.size() != 0) {
                    for (QBCustomObject customObj : qbCustomObjs) {
                        newCommentsList.add(new Reply(customObj));
                    }
                    Log.i("EXISTING " + existingCommentsCount, "NEW " + newCommentsList.size());
                    //only rebuild the list when the server has more replies
                    if (newCommentsList.size() > existingCommentsCount) {
                        // The head is put back only when the list already had entries.
                        if (mRepliesList.size() > 0) {
                            clearRepliesList();
                            mRepliesList.add(headComment);
                        }
                        //Add the repies one by one in UI supported ArrayList.
                        for (QBCustomObject customObj : qbCustomObjs) {
                            addReplyToList(customObj);
                        }

                        final ArrayList<Integer> usersIDs = new ArrayList<Integer>();
                        for (Reply reply : mRepliesList) {
                            usersIDs.add(reply.getCommentUserID());
                        }
                        getReplyUsersName(usersIDs, handler);

                    }
                }
            }
        });
    }


    /**
     * Calls QuickBlox asynchronous task to Insert new Comment  in the back-end
     *
     * @param epID    EpisodeID to choose which Episode the comment will
     *                be inserted into
     * @param time    Time Stamp for the Note Comment
     * @param note    Comment Text
     * @param handler Handler to go back to Main Thread
     */
    public void createComment(final String epID,
                              final int time, final String note,
                              final Handler handler) {

        final HashMap<String, Object> fields = new HashMap<String, Object>();
        // episodeID is the field that getComments and getCommentsCount filter on in class EDL.
        fields.put("episodeID", epID);
        fields.put("trackTimeStamp", time);
        fields.put("note", note);

        // create a new custom object
        final QBCustomObject qbCustomObject = new QBCustomObject();

        qbCustomObject.setClassName("EDL");
        qbCustomObject.setFields(fields);
        QBCustomObjects.createObject(qbCustomObject, new QBEntityCallback<QBCustomObject>() {

            @Override
            public void onSuccess(QBCustomObject customObj, Bundle bundle) {
                //The onSuccess callback returns the object created.
                sendPostSuccessMessage(handler);
                quitLooper();
            }

            @Override
            public void onSuccess() {
            }

            @Override
            public void onError(List<String> errors) {
                String error = errors.get(0);
                // The failure message carries the episode ID, note text and time stamp along with
                // the error, so the receiver has all it needs to post the note again.
                sendFailedToPostCommentSignal(epID, time, note, handler, error);
                quitLooper();
            }


        });


    }


    /**
     * Send the failure message for a note that could not be posted.
     *
     * @param epID    Episode id of the note
     * @param time    Time Stamp of the note
     * @param note    Note String that failed to post
     * @param handler Handler to send back main thread
     * @param errMsg  Error Message to pass
     */
    public void sendFailedToPostCommentSignal(final String epID, final int time,
                                              final String note,
                                              final Handler handler, final String errMsg) {
        // Uses what = 0 and the QBoxOnError key like sendErrorMessage, so one handler branch reads
        // both. The episode, note and time stamp keys are present only here.
        Message msg = handler.obtainMessage();
        msg.what = 0; // 0 means failed
        Bundle b = new Bundle();
        b.putString("QBoxEpisodeID", epID);
        b.putString("QBoxNoteToCreate", note);
        b.putInt("QBoxTimeStamp", time);
        b.putString("QBoxOnError", errMsg);
        msg.setData(b);
        handler.sendMessage(msg);
        Log.i("MSG", "sent");
    }

    /**
     * Create Session object for QuickBlox.
     */
    public void createSession() {
        Log.i(TAG, "Got in createSession");
//Check if developer has already created Session( Possible in case of call to this method from other fragments/activities)
        if (mQBSession == null) {
            Log.i(TAG, "Session is null, gonna create now");
            SharedPreferences defSP = PreferenceManager
                    .getDefaultSharedPreferences(mContext);
        // The stored login and password are used only when userIsSignedIn is true. Otherwise a
        // session without a user is created.
        boolean userIsSignedIn = defSP.getBoolean("userIsSignedIn", false);
       if (userIsSignedIn){
                final String login = defSP.getString("userName", "");
                String pass = defSP.getString("password", "");
                final QBUser user = new QBUser(login, pass);
                QBAuth.createSession(user, new QBEntityCallbackImpl<QBSession>() {
                    @Override
                    public void onSuccess(QBSession session, Bundle params) {
                        super.onSuccess(session, params);
                        // Writes the shared static session from the callback; the polling loops in
                        // the fetch methods wait for this write. No onError is overridden, so a
                        // failed attempt leaves the session null and those loops run out their
                        // tries.
                        mQBSession = session;
                        Log.i(TAG, "Session created with user's creadentials");
                    }
                });
            } else {
                //Default session creation i.e. with no user credentials
                QBAuth.createSession(new QBEntityCallbackImpl<QBSession>() {
                    @Override
                    public void onSuccess(QBSession session, Bundle params) {
                        super.onSuccess(session, params);
                        // Same hand-off as the signed-in branch: the waiting threads proceed once
                        // this is set.
                        mQBSession = session;
                        Log.i(TAG, "App Session Created, No user");
                    }
                });
            }
        }
    }

    /**
     * Method to check if Session is null
     *
     * @return boolean True if the session is not null
     */
    public boolean sessionIsCreated() {
        return (mQBSession == null) ? false : true;
    }

    /**
     * Method to check if current Session is expired or not
     *
     * @return true if the session token has not expired yet
     */
    public static boolean sessionIsValid() {
        boolean val = false;
        try {
            // A BaseServiceException while reading the expiration counts as an expired session,
            // which sends callers down the recreation path.
            Date tokenExpires = BaseService.getBaseService().getTokenExpirationDate();
            Log.i(TAG, tokenExpires.toString());
            Date now = new Date();

            // after() is strict, so a token whose expiration equals the current instant still
            // counts as valid.
            if (now.after(tokenExpires)) {
                Log.i(TAG, "Session Expired");
            } else {
                Log.i(TAG, "Session is Valid");
                val = true;
            }
        } catch (BaseServiceException e) {
            e.printStackTrace();
            val = false;
        }
        return val;
    }
}
