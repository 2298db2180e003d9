package com.mibelor.app.storage;

public class ContentConstants {

    public static final String PROVIDER_NAME = "com.mibelor.app.provider";
    public static final String DATABASE_NAME= "YIPI_DB";
    public static final int  DATABASE_VERSION=20;
    public static final String PROFILE_YIPIS_PATH = "yipis/profile";
    public static final String SUPER_YIPIS_PATH = "yipis/superyipis/";
    public static final String NEAR_YIPIS_PATH= "nearyipi/";
    public static final String NEAR_YIPIS_URI= "content://" + PROVIDER_NAME + "/" + NEAR_YIPIS_PATH;
    public static final String SUPER_YIPIS_URI= "content://" + PROVIDER_NAME + "/" + SUPER_YIPIS_PATH;
    public static final String PROFILE_YIPIS_URI= "content://" + PROVIDER_NAME + "/" + PROFILE_YIPIS_PATH;
    public static final String FAV_YIPIS_PATH= "yipis/fav/";
    public static final String FAV_YIPIS_URI= "content://" + PROVIDER_NAME + "/" + FAV_YIPIS_PATH;
    /**
     * The codes 101 to 108 are all distinct, so each path gets its own branch in the provider's
     * switch statements.
     */
    public static final int PROFILE_YIPIS_URI_CODE = 103;
    public static final int NEAR_YIPIS_URI_CODE = 102;
    public static final int SUPER_YIPIS_URI_CODE = 101;
    public static final int FAVS_YIPIS_URI_CODE = 104;

    @Deprecated
    public static final String FAVS_VIEW_NAME = "V_FAV_YIPIS";
    @Deprecated
    public static final String PROFILE_VIEW_NAME = "V_PROFILE_YIPIS";
    @Deprecated
    public static final String SUPER_YIPIS_VIEW_NAME = "V_SUPER_YIPIS";
    @Deprecated
    public static final String YIPI_TABLE_NAME = "T_SAVED_YIPIS";
    public static final String SUPER_YIPIS_TABLE_NAME = "T_SUPER_YIPIS";
    public static final String PROFILE_YIPIS_TABLE_NAME = "T_PROFILE_YIPIS";
    public static final String FAVS_YIPIS_TABLE_NAME = "T_FAV_YIPIS";
    public static final String SUPER_YIPIS_NEAR_TABLE_NAME = "T_RECENT_YIPIS";
    public static final String NOTIF_TABLE_NAME = "T_USER_NOTIFICATIONS";
    public static final String NOTIFS_PATH="notifs";
    public static final String NOTIFS_URI= "content://" + PROVIDER_NAME + "/" + NOTIFS_PATH;
    public static final String DRAFTS_TABLE_NAME = "T_SAVED_DRAFTS";
    /**
     * The freak path sits under the near path, and both resolve to the same T_RECENT_YIPIS table
     * in the provider, told apart by the IsFreakYipi column.
     */
    public static final String FREAK_YIPIS_PATH= "nearyipi/freakyipis";
    public static final String FREAK_YIPIS_URI= "content://" + PROVIDER_NAME + "/" + FREAK_YIPIS_PATH;
    public static final String DRAFTS_PATH = "drafts";
    public static final String DRAFTS_URI= "content://" + PROVIDER_NAME + "/" + DRAFTS_PATH;
    /**
     * The provider registers this path but answers it only in getType; query, insert, delete and
     * bulkInsert throw for it, and update changes nothing.
     */
    public static final String HASHTAG_PATH = "hastag";
    public static final String HASHTAGS_URI = "content://" + PROVIDER_NAME + "/" + HASHTAG_PATH;

    public static final int NOTIFS_URI_CODE = 105;
    public static final int FREAK_YIPIS_URI_CODE = 106;
    public static final int HASHTAGS_URI_CODE = 107;
    public static final int DRAFTS_URI_CODE =108 ;


    // Column indexes in YIPI_PROJECTION
    public static final int id_Index=0;
    public static final int PartitionKey_Index=1;
    public static final int RowKey_Index=2;
    public static final int Message_Index=3;
    public static final int YipiId_Index=4;
    public static final int PositionId_Index=5;
    public static final int PhotosNumber_Index=6;
    public static final int IsFavourite_Index=7;
    public static final int IsSuperYipi_Index=8;
    public static final int UserId_Index=9;
    public static final int ShortUrl_Index=10;
    public static final int Latitude_Index=11;
    public static final int Longitude_Index=12;
    public static final int Type_Index=13;
    public static final int UserName_Index=14;
    public static final int City_Index=15;
    public static final int Country_Index=16;
    public static final int Establishment_Index=17;
    public static final int IsProfileYipi_Index=18;
    public static final int CreationTime_Index=19;
    public static final int OwnerName_Index=20;
    public static final int SYRowKey_Index=21;
    public static final int SYPartitionKey_Index=22;
    public static final int OwnerUserId_Index=23;
    public static final int Photo_index=24;
    /**
     * FavouriteCount comes before NumComments in the projection, so its index, 25, is lower even
     * though it is declared after.
     */
    public static final int NumComments_index=26;
    public static final int FavouriteCount_Index = 25;


    /**
     * Cursor positions follow the SQL column list, not the array slots: the last string holds five
     * comma-separated names that join the query's column list, so they take positions 22 to 26,
     * matching the index constants above.
     */
    public static final String[] YIPI_PROJECTION = new String[] {
            "_id","PartitionKey","RowKey","Message", "YipiId", "PositionId",
            "PhotosNumber","IsFavourite","IsSuperYipi","UserId",
            "ShortUrl", "Latitude", "Longitude", "Type", "UserName",
            "City", "Country","Establishment","IsProfileYipi","CreationTime", "OwnerName", "SuperYipiRowKey",
            "SuperYipisPartitionKey, OwnerUserId, Photo, FavouriteCount, NumComments"

    };
    public static final String[] NOTIF_PROJECTION = new String[] {
            "_id","type","shortUrl","userId", "userName", "data","date"
    };
    /**
     * As in YIPI_PROJECTION, the last string names two columns, so a draft cursor has six columns,
     * with PhotoUri at 4 and StreetAddress at 5.
     */
    public static final String[] DRAFT_PROJECTION = new String[] {
            "_id","Message","Latitude","Longitude", "PhotoUri, StreetAddress"
    };
}
