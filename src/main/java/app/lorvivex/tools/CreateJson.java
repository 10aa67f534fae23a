/*
 * Builds the JSON payloads this app sends, reading rows through RepoDB and values from the
 * "mySharedPreferences" file. CreateJsonUpdateProfile and CreateJsonRegister both embed the three
 * connection profiles. The first builds them through CreateJsonProfile and org.json, the second
 * through profParams objects serialized by Gson. CreateJsonGetNews and CreateJsonGetNewsPub turn
 * per-date interaction records into arrays keyed by a one-letter flag. Several methods also write:
 * CreateJsonProfile saves preference overrides to the profile table, CreateJsonRegister stores a
 * new user row and sets it in DataGlobal, and CreateJsonGetNewsPub calls DeletePubStad for each
 * record type it has serialized.
 */
package app.lorvivex.tools;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.provider.Settings;

import app.lorvivex.model.ProfileModel;
import app.lorvivex.model.UserinfoModel;
import app.lorvivex.model.bdyregParams;
import app.lorvivex.model.pfdtParams;
import app.lorvivex.model.profParams;
import app.lorvivex.model.registerData;
import app.lorvivex.model.registerParams;
import app.lorvivex.tables.RepoDB;

import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CreateJson
{
    /**
     * Sent as "nwscz" by CreateJsonUpdateProfile, passed to pfdtParams at registration and stored
     * in the user row's News_Cache_Size, so all three carry the same value.
     */
    final int NEWS_CACHE_SIZE = 100;
    private RepoDB mRepoDB = null;
    private Context mContext = null;
    /**
     * Name of the private preference file; the keys read in this class are profile1 to profile3,
     * emailnauta and passnauta.
     */
    public static final String MYPREFS = "mySharedPreferences";
    private SharedPreferences settings;
    private Gson gson;


    public CreateJson(Context context, RepoDB repoDB)
    {
        this.mContext = context;
        this.mRepoDB = repoDB;
        settings = mContext.getApplicationContext().getSharedPreferences(MYPREFS, Context.MODE_PRIVATE);
        gson = new Gson();
    }

    /**
     * Appends the profile object to jary and also returns it. The short keys carry id, connection
     * mode, news mode, header and detail picture modes, news count and media quality. On a
     * JSONException it returns null and jary is left unchanged, because the append is the last
     * step in the try. The callers in this class ignore the return value.
     */
    private JSONObject createJsonProfile(JSONArray jary, ProfileModel prof)
    {
        JSONObject profile = new JSONObject();
        try {
            profile.put("id", prof.Id);
            profile.put("conn", prof.Conn_Mode);
            profile.put("nwsm", prof.News_Mode);
            profile.put("nwshpm", prof.News_Header_Pic_Mode);
            profile.put("nwsdpm", prof.News_Detail_Pic_Mode);
            profile.put("nwsqty", prof.New_Count);
            profile.put("mqly", prof.Media_qlt);
            jary.put(profile);
        } catch (JSONException e)
        {
            profile = null;
        }
        return profile;
    }

    /**
     * Serializes profiles 1, 2 and 3 in that order. A "profileN" preference overrides the stored
     * row only if it splits on ';' into exactly 6 fields. Field 0 is ignored. For "x;1;0;1;20;0"
     * the values are News_Mode 1, header pic 0, detail pic 1, count 20, media 0. A profile with no
     * stored row is left out. A non-numeric field stops the remaining profiles; the array keeps
     * the profiles already added.
     */
    public JSONArray CreateJsonProfile()
    {
        // Profiles are appended in the order 1, 2, 3, so a skipped profile shifts the later ones
        // down one index.
        JSONArray jary = new JSONArray();

        try
        {
            List<ProfileModel> pary = mRepoDB.ReadTableProfile(1);
            // A null list skips this profile; only the first row of the list is used.
            ProfileModel prof = pary == null ? null : pary.get(0);
            if (prof != null)
            {
                String profDefType = settings.getString("profile1", "");
                // String.split drops trailing empty fields, so "x;1;0;1;20;" yields 5 parts and is
                // ignored. The default "" yields 1 part, so an unset preference never overrides
                // the row.
                String[] parts = profDefType.split(";");
                if (parts.length == 6)
                {
                    prof.News_Mode = Integer.valueOf(parts[1]);
                    prof.News_Header_Pic_Mode = Integer.valueOf(parts[2]);
                    prof.News_Detail_Pic_Mode = Integer.valueOf(parts[3]);
                    prof.New_Count = Integer.valueOf(parts[4]);
                    prof.Media_qlt = Integer.valueOf(parts[5]);
                    // The override is saved before serializing, so the table and the serialized
                    // profile carry the same values.
                    mRepoDB.UpdateTableProfile(prof);
                }
                createJsonProfile(jary, prof);
            }

            pary = mRepoDB.ReadTableProfile(2);
            prof = pary == null ? null : pary.get(0);
            if (prof != null)
            {
                String profDefType = settings.getString("profile2", "");
                String[] parts = profDefType.split(";");
                if (parts.length == 6)
                {
                    prof.News_Mode = Integer.valueOf(parts[1]);
                    prof.News_Header_Pic_Mode = Integer.valueOf(parts[2]);
                    prof.News_Detail_Pic_Mode = Integer.valueOf(parts[3]);
                    prof.New_Count = Integer.valueOf(parts[4]);
                    prof.Media_qlt = Integer.valueOf(parts[5]);
                    mRepoDB.UpdateTableProfile(prof);
                }
                createJsonProfile(jary, prof);
            }
            pary = mRepoDB.ReadTableProfile(3);
            prof = pary == null ? null : pary.get(0);
            if (prof != null)
            {
                String profDefType = settings.getString("profile3", "");
                String[] parts = profDefType.split(";");
                if (parts.length == 6)
                {
                    prof.News_Mode = Integer.valueOf(parts[1]);
                    prof.News_Header_Pic_Mode = Integer.valueOf(parts[2]);
                    prof.News_Detail_Pic_Mode = Integer.valueOf(parts[3]);
                    prof.New_Count = Integer.valueOf(parts[4]);
                    prof.Media_qlt = Integer.valueOf(parts[5]);
                    mRepoDB.UpdateTableProfile(prof);
                }
                createJsonProfile(jary, prof);
            }
        } catch (Exception e)
        {
        }
        return jary;
    }

    /**
     * Returns {"id": user id, "dev": ANDROID_ID, "bdy": {"pfdt": {"nwscz", "prof", "subc"},
     * "appv", "mmd", "mso"}}, with subcateg copied into "subc" in its given order. The profile
     * array is built first, so calling this also saves any profile overrides from preferences. A
     * JSONException leaves the object partly filled, and it is still returned.
     */
    public JSONObject CreateJsonUpdateProfile(int[] subcateg)
    {
        JSONObject upProfile = new JSONObject();
        JSONObject body = new JSONObject();
        JSONObject pfdt = new JSONObject();
        JSONArray jary_prof = CreateJsonProfile();
        // The user id below comes from getUserinfoModel after this read. If that returns null,
        // reading Id throws a NullPointerException, which the JSONException catch does not handle.
        mRepoDB.ReadTableUserInfo();
        UserinfoModel userSession = mRepoDB.getUserinfoModel();

        try
        {
            // The same NEWS_CACHE_SIZE as used at registration.
            pfdt.put("nwscz", NEWS_CACHE_SIZE);
            pfdt.put("prof", jary_prof);
            pfdt.put("subc", new JSONArray(subcateg));
            body.put("pfdt", pfdt);
            // The version string "2.0.6" also appears in CreateJsonRegister, for user.Version and
            // in bdyregParams; the copies must be changed together.
            body.put("appv", "2.0.6");
            // mmd joins manufacturer and model with one space, and mso prefixes the release with
            // "Android ", matching dev_model and mso at registration.
            body.put("mmd", Build.MANUFACTURER + " " + Build.MODEL);
            body.put("mso", "Android " + Build.VERSION.RELEASE);
            upProfile.put("id", userSession.Id);
            upProfile.put("dev", Settings.Secure.getString(mContext.getContentResolver(), android.provider.Settings.Secure.ANDROID_ID));
            upProfile.put("bdy", body);
        } catch (JSONException e)
        {

        }
        return upProfile;
    }

    /**
     * Expects reg to be a registerData; any other type throws ClassCastException at the cast.
     * Before building the request it saves a fresh user row with Id 0 and Active 0 and makes it
     * DataGlobal's current user, so those effects happen whether or not the request is ever sent.
     * Returns the Gson text of registerParams, which nests bdyregParams, then pfdtParams, then the
     * profParams array.
     */
    public String CreateJsonRegister(ComService.ConnMode cmode, Object reg)
    {
        profParams[] prof = new profParams[3];
        UserinfoModel user = new UserinfoModel();

        String problem = "";
        String device_id = Settings.Secure.getString(mContext.getContentResolver(), Settings.Secure.ANDROID_ID);
        String mso = "Android " + Build.VERSION.RELEASE;
        String dev_model = Build.MANUFACTURER + " " + Build.MODEL;
        registerData regData = (registerData) reg;

        user.Id = 0;
        user.Active = 0;
        user.Rmod = regData.getRmod().ordinal();
        user.Model = dev_model;
        user.Nick = regData.getUser();
        user.Password = regData.getPassword();
        user.So = mso;
        user.Version = "2.0.6";
        user.News_Cache_Size = NEWS_CACHE_SIZE;
        user.EmailNauta = settings.getString("emailnauta", "");
        // The stored Nauta password passes through ProcessMessage.decryptSecret before it goes
        // into the user row.
        user.Passnauta = ProcessMessage.decryptSecret(settings.getString("passnauta", ""));

        mRepoDB.UpdateTableUserInfo(user);
        DataGlobal.setUserinfoModel(user);

        // Read with argument 0. When this yields null, three default profiles are built in memory,
        // one each for eNauta, eInternetWifi and eInternetDatos in that order, and they are not
        // written to the table here.
        List<ProfileModel> pModel = mRepoDB.ReadTableProfile(0);
        if (pModel == null)
        {
            try
            {
                pModel = new ArrayList<ProfileModel>();
                pModel.add(new ProfileModel(ComService.ConnMode.eNauta.ordinal(), ComService.NewsMode.eHeader.ordinal(), 0, 0, 10, ComService.MediaQuality.eLow.ordinal()));
                pModel.add(new ProfileModel(ComService.ConnMode.eInternetWifi.ordinal(), ComService.NewsMode.eFull.ordinal(), 1, 3, 30, ComService.MediaQuality.eHigh.ordinal()));
                pModel.add(new ProfileModel(ComService.ConnMode.eInternetDatos.ordinal(), ComService.NewsMode.eFull.ordinal(), 1, 1, 20, ComService.MediaQuality.eLow.ordinal()));
            } catch (Exception e)
            {
                problem = e.getMessage();
            }
        }
        int[][] categories = mRepoDB.ReadTableCategoryForReg();
        int[][] subcategories = mRepoDB.ReadTableSubCategoryForReg();
        int[][] agency = mRepoDB.ReadTableAgencyForReg();
        // user_subc goes into pfdtParams, while the category, subcategory and agency tables go
        // into bdyregParams.
        int[] user_subc = mRepoDB.ReadTableCategoryUser();

        try
        {
            // Copies the first three profiles into prof. If pModel has fewer than three, get
            // throws, the empty catch swallows it, and the later slots stay null in the serialized
            // array.
            for (int i = 0; i < 3; i++)
            {
                ProfileModel prm = pModel.get(i);
                prof[i] = new profParams(prm.getId(), prm.getConn_Mode(), prm.getNews_Mode(), prm.getNews_Header_Pic_Mode(), prm.getNews_Detail_Pic_Mode(), prm.getNew_Count(), prm.getMedia_qlt());
            }
        } catch (Exception e)
        {}
        pfdtParams pfdt = new pfdtParams(NEWS_CACHE_SIZE, user_subc, prof);
        bdyregParams bdyreg = new bdyregParams(regData.getRmod().ordinal(), regData.getUser(), regData.getPassword(), "2.0.6", dev_model, mso, pfdt, categories, subcategories, agency);
        // The top-level id is regData.getId(), alongside the ANDROID_ID device id and the ordinal
        // of cmode.
        registerParams registro = new registerParams(regData.getId(), device_id, cmode.ordinal(), bdyreg);

        return  gson.toJson(registro);
    }


    /**
     * Builds {"fvnws", "lknws", "vwnws", "cknws"} from the records flagged F, L, V and C, each
     * entry pairing a date "dat" with "nws". For F and L, "nws" is a flat id list. For V and C, it
     * is a list of arrays, each holding a count followed by the ids with that count on that date.
     * A flag with no dates maps to an empty array. A JSONException while building a flag leaves
     * that flag's key out.
     */
    public JSONObject CreateJsonGetNews()
    {
        JSONObject Obj_HisDate = new JSONObject();
        JSONObject Obj_fvnws = new JSONObject();
        JSONArray jAry_Fav = new JSONArray();
        // This one empty instance is put under every key that has no dates, so appending to it
        // would change all of them.
        JSONArray jAry_Nws = new JSONArray();


        String[] list_dateNews = mRepoDB.ReadDateOfNewsFav("F");

        if (list_dateNews != null && list_dateNews.length > 0)
        {
            try
            {
                for (int i = 0; i < list_dateNews.length; i++)
                {
                    Obj_HisDate = new JSONObject();
                    Obj_HisDate.put("dat", list_dateNews[i]);
                    // Count argument 0 is used for F and L, whose ids are not grouped by count.
                    int[] nws = mRepoDB.ReadIdOfNewsFav(list_dateNews[i], "F", 0);
                    Obj_HisDate.put("nws", new JSONArray(nws));
                    jAry_Fav.put(Obj_HisDate);
                }
                Obj_fvnws.put("fvnws", jAry_Fav);
            } catch (JSONException e)
            {
            }
        } else
        {
            try
            {
                Obj_fvnws.put("fvnws", jAry_Nws);
            } catch (JSONException e)
            {
            }
        }
        list_dateNews = mRepoDB.ReadDateOfNewsFav("L");
        if (list_dateNews != null && list_dateNews.length > 0)
        {
            try
            {
                JSONObject Obj_HisDate_lk = new JSONObject();
                JSONArray jAry_lk = new JSONArray();

                for (int i = 0; i < list_dateNews.length; i++)
                {
                    Obj_HisDate_lk = new JSONObject();
                    Obj_HisDate_lk.put("dat", list_dateNews[i]);
                    int[] nws = mRepoDB.ReadIdOfNewsFav(list_dateNews[i], "L", 0);
                    Obj_HisDate_lk.put("nws", new JSONArray(nws));
                    jAry_lk.put(Obj_HisDate_lk);
                }
                Obj_fvnws.put("lknws", jAry_lk);
            } catch (JSONException e)
            {
            }
        } else
        {
            try
            {
                Obj_fvnws.put("lknws", jAry_Nws);
            } catch (JSONException e)
            {
            }
        }
        list_dateNews = mRepoDB.ReadDateOfNewsFav("V");
        if (list_dateNews != null && list_dateNews.length > 0)
        {
            try
            {
                JSONArray jAry_vw = new JSONArray();
                JSONObject Obj_HisDate_vw = new JSONObject();
                JSONArray jAry_dat_vw = new JSONArray();

                for (int i = 0; i < list_dateNews.length; i++)
                {
                    Obj_HisDate_vw = new JSONObject();
                    jAry_vw = new JSONArray();
                    Obj_HisDate_vw.put("dat", list_dateNews[i]);
                    // The count list depends only on the flag, so it is read again for each date
                    // and every date is checked against the same counts.
                    int[] details = mRepoDB.ReadCountOfNewsClick("V");
                    for (int a = 0; a < details.length; a++)
                    {
                        int[] nws = mRepoDB.ReadIdOfNewsFav(list_dateNews[i], "V", details[a]);
                        // As for "C" below: no news of that day was viewed that many times.
                        if (nws == null) continue;
                        // Example: count 3 with ids [7, 9] becomes [3, 7, 9]. Counts with no ids
                        // add nothing, so a date can end up with an empty "nws".
                        int[] dat = new int[nws.length + 1];
                        dat[0] = details[a];
                        for (int c = 0, e = 1; c < nws.length; c++, e++)
                        {
                            dat[e] = nws[c];
                        }
                        jAry_vw.put(new JSONArray(dat));
                    }
                    Obj_HisDate_vw.put("nws", jAry_vw);
                    jAry_dat_vw.put(Obj_HisDate_vw);
                }
                Obj_fvnws.put("vwnws", jAry_dat_vw);
            } catch (JSONException e)
            {
            }
        } else
        {
            try
            {
                Obj_fvnws.put("vwnws", jAry_Nws);
            } catch (JSONException e)
            {
            }
        }
        list_dateNews = mRepoDB.ReadDateOfNewsFav("C");
        if (list_dateNews != null && list_dateNews.length > 0)
        {
            try
            {
                JSONArray jAry_vw = new JSONArray();
                JSONObject Obj_HisDate_vw = new JSONObject();
                JSONArray jAry_dat_vw = new JSONArray();

                for (int i = 0; i < list_dateNews.length; i++)
                {
                    Obj_HisDate_vw = new JSONObject();
                    jAry_vw = new JSONArray();
                    Obj_HisDate_vw.put("dat", list_dateNews[i]);
                    int[] details = mRepoDB.ReadCountOfNewsClick("C");
                    for (int a = 0; a < details.length; a++)
                    {
                        int[] nws = mRepoDB.ReadIdOfNewsFav(list_dateNews[i], "C", details[a]);
                        if (nws != null)
                        {
                            int[] dat = new int[nws.length + 1];
                            dat[0] = details[a];
                            for (int c = 0, e = 1; c < nws.length; c++, e++)
                            {
                                dat[e] = nws[c];
                            }
                            jAry_vw.put(new JSONArray(dat));
                        }
                    }
                    Obj_HisDate_vw.put("nws", jAry_vw);
                    jAry_dat_vw.put(Obj_HisDate_vw);
                }
                Obj_fvnws.put("cknws", jAry_dat_vw);
            } catch (JSONException e)
            {
            }
        } else
        {
            try
            {
                Obj_fvnws.put("cknws", jAry_Nws);
            } catch (JSONException e)
            {
            }
        }
        return Obj_fvnws;
    }

    /**
     * Builds {"prpub", "vwpub", "ctpub"} from publicity records flagged P, V and C, in the same
     * shape as CreateJsonGetNews. P and C give flat id lists under "pub", and V gives arrays of a
     * view count followed by ids. DeletePubStad is called only for flags that had dates, after
     * that flag's array is built.
     */
    public JSONObject CreateJsonGetNewsPub()
    {
        JSONObject Obj_HisDate = new JSONObject();
        JSONObject Obj_pubStats = new JSONObject();
        JSONArray jAry_pr = new JSONArray();
        JSONArray jAry_Nws = new JSONArray();


        String[] list_datePub = mRepoDB.ReadDateOfPub("P");

        if (list_datePub != null && list_datePub.length > 0)
        {
            try
            {
                for (int i = 0; i < list_datePub.length; i++)
                {
                    Obj_HisDate = new JSONObject();
                    Obj_HisDate.put("dat", list_datePub[i]);
                    int[] pub = mRepoDB.ReadIdOfPub(list_datePub[i], "P", 0);
                    Obj_HisDate.put("pub", new JSONArray(pub));
                    jAry_pr.put(Obj_HisDate);
                }
                Obj_pubStats.put("prpub", jAry_pr);
            } catch (JSONException e)
            {
            }
            // Placed after the try, so it runs whether or not building "prpub" threw.
            mRepoDB.DeletePubStad("P");
        } else
        {
            try
            {
                Obj_pubStats.put("prpub", jAry_Nws);
            } catch (JSONException e)
            {
            }
        }

        list_datePub = mRepoDB.ReadDateOfPub("V");
        if (list_datePub != null && list_datePub.length > 0)
        {
            try
            {
                JSONArray jAry_vw = new JSONArray();
                JSONObject Obj_HisDate_vw = new JSONObject();
                JSONArray jAry_dat_vw = new JSONArray();

                for (int i = 0; i < list_datePub.length; i++)
                {
                    Obj_HisDate_vw = new JSONObject();
                    jAry_vw = new JSONArray();
                    Obj_HisDate_vw.put("dat", list_datePub[i]);
                    int[] details = mRepoDB.ReadCountOfPubClick("V");
                    for (int a = 0; a < details.length; a++)
                    {
                        int[] pub = mRepoDB.ReadIdOfPub(list_datePub[i], "V", details[a]);
                        // As for news: no publicity of that day was viewed that many times.
                        if (pub == null) continue;
                        // Same layout as for viewed news: the count first, then the ids, e.g. [2,
                        // 14, 15].
                        int[] dat = new int[pub.length + 1];
                        dat[0] = details[a];
                        for (int c = 0, e = 1; c < pub.length; c++, e++)
                        {
                            dat[e] = pub[c];
                        }
                        jAry_vw.put(new JSONArray(dat));
                    }
                    Obj_HisDate_vw.put("pub", jAry_vw);
                    jAry_dat_vw.put(Obj_HisDate_vw);
                }
                Obj_pubStats.put("vwpub", jAry_dat_vw);
            } catch (JSONException e)
            {
            }
            mRepoDB.DeletePubStad("V");
        } else
        {
            try
            {
                Obj_pubStats.put("vwpub", jAry_Nws);
            } catch (JSONException e)
            {
            }
        }


        list_datePub = mRepoDB.ReadDateOfPub("C");
        if (list_datePub != null && list_datePub.length > 0)
        {
            try
            {
                JSONObject Obj_HisDate_ctc = new JSONObject();
                JSONArray jAry_ctc = new JSONArray();

                for (int i = 0; i < list_datePub.length; i++)
                {
                    Obj_HisDate_ctc = new JSONObject();
                    Obj_HisDate_ctc.put("dat", list_datePub[i]);
                    int[] pub = mRepoDB.ReadIdOfPub(list_datePub[i], "C", 0);
                    Obj_HisDate_ctc.put("pub", new JSONArray(pub));
                    jAry_ctc.put(Obj_HisDate_ctc);
                }
                Obj_pubStats.put("ctpub", jAry_ctc);
            } catch (JSONException e)
            {
            }
            mRepoDB.DeletePubStad("C");
        } else
        {
            try
            {
                Obj_pubStats.put("ctpub", jAry_Nws);
            } catch (JSONException e)
            {
            }
        }
        return Obj_pubStats;
    }
}
