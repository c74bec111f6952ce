/*
 * Holds one process-wide Realm handle, opened from the default configuration the first time any
 * with method runs, and offers favourite-route queries and writes on it. getInstance only returns
 * that shared object, so it is null until a with call has created it. New routes get their id from
 * the current maximum plus one, and both writes run inside Realm transactions.
 */
package com.belnovia.favourites;

import android.app.Activity;
import android.app.Application;

import androidx.fragment.app.Fragment;

import io.realm.Realm;
import io.realm.RealmResults;

import java.util.ArrayList;
import java.util.List;

public class RealmController {

    /**
     * Created lazily by the with methods; every later with call returns this first instance,
     * whatever argument it gets.
     */
    private static RealmController mInstance;
    private final Realm mRealm;

    private RealmController(Application application) {
        mRealm = Realm.getDefaultInstance();
    }

    public static RealmController with(Fragment fragment) {

        // A fragment that is not attached to an activity creates nothing, so this returns null if
        // no instance exists yet.
        if (mInstance == null && fragment.getActivity() != null) {
            mInstance = new RealmController(fragment.getActivity().getApplication());
        }
        return mInstance;
    }

    public static RealmController with(Activity activity) {

        if (mInstance == null) {
            mInstance = new RealmController(activity.getApplication());
        }
        return mInstance;
    }

    public static RealmController with(Application application) {

        if (mInstance == null) {
            mInstance = new RealmController(application);
        }
        return mInstance;
    }

    public static RealmController getInstance() {

        return mInstance;
    }

    public Realm getRealm() {

        return mRealm;
    }

    /**
     * Copies the query results into a plain list; the elements are still Realm-managed objects
     * tied to mRealm.
     */
    public List<FavouriteRoute> getFavouriteRoutes() {

        RealmResults<FavouriteRoute> results = mRealm.where(FavouriteRoute.class).findAll();
        List<FavouriteRoute> favouriteRoutes = new ArrayList<>();
        for (FavouriteRoute route: results) {
            favouriteRoutes.add(route);
        }
        return favouriteRoutes;
    }

    public FavouriteRoute getFavouriteRoute(String id) {

        return mRealm.where(FavouriteRoute.class).equalTo("id", id).findFirst();
    }

    void addFavouriteRoute(final FavouriteRoute favouriteRoute) {

        // The id is set on the caller's object before copying. copyToRealm stores a managed copy,
        // so the object passed in stays unmanaged.
        favouriteRoute.setId(getNextKey());

        mRealm.executeTransaction(new Realm.Transaction() {
            @Override
            public void execute(Realm realm) {
                mRealm.copyToRealm(favouriteRoute);
            }
        });
    }

    void removeFavouriteRoute(final long id) {

        mRealm.executeTransaction(new Realm.Transaction() {
            @Override
            public void execute(Realm realm) {
                // Deletes every row whose id matches; if nothing matches, nothing is deleted.
                realm.where(FavouriteRoute.class).equalTo("id", id).findAll().deleteAllFromRealm();
            }
        });
    }

    /**
     * Example: stored ids 0, 1 and 4 give 5. An empty table makes max return null, which gives 0,
     * and the ArrayIndexOutOfBoundsException fallback also gives 0.
     */
    private int getNextKey()
    {
        try {
            Number number = mRealm.where(FavouriteRoute.class).max("id");
            int nextKey;
            if(number == null) {
                nextKey = 0;
            } else {
                nextKey = number.intValue() + 1;
            }
            return nextKey;
        } catch(ArrayIndexOutOfBoundsException e1) {
            return 0;
        }
    }

}
