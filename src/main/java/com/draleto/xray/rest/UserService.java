package com.draleto.xray.rest;

import com.draleto.xray.data.DashboardData;
import com.draleto.xray.data.RepositoryData;
import com.draleto.xray.data.ViewletData;

import java.util.List;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.http.GET;
import retrofit2.http.Path;
import retrofit2.http.Query;

/**
 * Used to define behavior of REST requests for User interactions
 *
 */
public interface UserService {

    /**
     * Retrieves the version of the server.
     *
     * @return the version string.
     */
    @GET("version")
    Call<String> getVersion();


    /**
     * Returns an array of account repositories for the use
     *
     * @param token     token obtained via successful login using GET token service
     * @param timeZone  requested time zone
     * @param locale    requested locale code
     *
     * @return          array of account repositories for the use
     */
    @GET("repositories")
    Call<List<RepositoryData>> getRepositories(@Query("token") String token, @Query("timezone") String timeZone, @Query("locale") String locale);


    /**
     * Returns an array of viewlets in specified repository
     *
     * @param repositoryId       ID of the repository whose viewlet list is to be retrieved
     * @param token              token obtained via successful login using GET token service
     * @param timeZone           requested time zone
     * @param locale             requested locale code
     *
     * @return                   array of viewlets in specified repository
     */
    @GET("repositories/{repositoryID}/viewlets")
    Call<List<ViewletData>> getViewlets(@Path("repositoryID") String repositoryId, @Query("token") String token, @Query("timezone") String timeZone, @Query("locale") String locale);


    /**
     * Returns an array of viewlets belonging to the users dashboard with provided ID
     *
     * @param repositoryId       ID of the repository whose viewlet list is to be retrieved
     * @param dashboardId        ID of the dashboard whose viewlet list is to be retrieved
     * @param token              token obtained via successful login using GET token service
     * @param timeZone           requested time zone
     * @param locale             requested locale code
     *
     * @return                   array of viewlets belonging to the users dashboard with provided ID
     */
    @GET("repositories/{repositoryID}/dashboards/{dashboardID}/viewlets")
    Call<List<ViewletData>> getViewletsForDashboard(@Path("repositoryID") String repositoryId, @Path("dashboardID") String dashboardId, @Query("token") String token, @Query("timezone") String timeZone, @Query("locale") String locale);


    /**
     * Returns an object to create column definitions for the viewlet table
     *
     * @param repositoryId       ID of the repository whose viewlet is to be retrieved
     * @param id                 ID of the viewlet whose metadata is to be retrieved
     * @param token              token obtained via successful login using GET token service
     * @param timeZone           requested time zone
     * @param locale             requested locale code
     * @param dateFilter         filter by date
     * @param modifiers          modifiers of the url
     * @param variables          variables of the url
     * @param dataRepositoryID   dataRepositoryID of the url
     *
     * @return                   object to create column definitions for the viewlet table
     */
    @GET("repositories/{repositoryID}/viewlets/{viewletID}/metadata")
    Call<ResponseBody> getViewletMetadata(@Path("repositoryID") String repositoryId, @Path("viewletID") String id, @Query("token") String token, @Query("timezone") String timeZone, @Query("locale") String locale, @Query("dateFilter") String dateFilter, @Query("modifiers") String modifiers, @Query("variables") String variables, @Query("dataRepositoryID") String dataRepositoryID);


    /**
     * Returns the statement of the viewlet
     *
     * @param repositoryId       ID of the repository whose viewlet is to be retrieved
     * @param id                 ID of the viewlet whose statement is to be retrieved
     * @param token              token obtained via successful login using GET token service
     * @param timeZone           requested time zone
     * @param locale             requested locale code
     * @param dateFilter         filter by date
     *
     * @return                   statement of the viewlet
     */
    @GET("repositories/{repositoryID}/viewlets/{viewletID}/statement")
    Call<ResponseBody> getViewletStatement(@Path("repositoryID") String repositoryId, @Path("viewletID") String id, @Query("token") String token, @Query("timezone") String timeZone, @Query("locale") String locale, @Query("dateFilter") String dateFilter);


    /**
     * Returns viewlet data
     *
     * @param repositoryId       ID of the repository whose viewlet is to be retrieved
     * @param id                 ID of the viewlet whose data is to be retrieved
     * @param token              token obtained via successful login using GET token service
     * @param timeZone           requested time zone
     * @param locale             requested locale code
     * @param dateFilter         filter by date
     * @param modifiers          modifiers of the url
     * @param variables          variables of the url
     * @param dataRepositoryID   dataRepositoryID of the url
     *
     * @return                   viewlet data
     */
    @GET("repositories/{repositoryID}/viewlets/{viewletID}/data")
    Call<ResponseBody> getViewletData(@Path("repositoryID") String repositoryId, @Path("viewletID") String id, @Query("token") String token, @Query("timezone") String timeZone, @Query("locale") String locale, @Query("dateFilter") String dateFilter, @Query("modifiers") String modifiers, @Query("variables") String variables, @Query("dataRepositoryID") String dataRepositoryID);


    /**
     * Returns an array of dashboards in specified repository for the user
     *
     * @param repositoryId       ID of the repository whose used dashboards are to be retrieved
     * @param token              token obtained via successful login using GET token service
     * @param timeZone           requested time zone
     * @param locale             requested locale code
     *
     * @return                   an array of dashboards in specified repository for the user
     */
    @GET("repositories/{repositoryID}/dashboards")
    Call<List<DashboardData>> getDashboards(@Path("repositoryID") String repositoryId, @Query("token") String token, @Query("timezone") String timeZone, @Query("locale") String locale);


    /**
     * Returns an array of data field values filtered by search term in specified repository
     *
     * @param repositoryId       ID of the repository whose field values should be retrieved
     * @param clazz              name of the item class to filter field values by
     * @param field              name of the item field values to retrieve
     * @param term               search term by which field values should be filtered
     * @param token              token obtained via successful login using GET token service
     * @param timeZone           requested time zone
     * @param locale             requested locale code
     *
     * @return                   an array of data field values filtered by search term in specified repository
     */
    @GET("repositories/{repositoryID}/fieldValues")
    Call<List<String>> getFieldValues(@Path("repositoryID") String repositoryId, @Query("itemType") String clazz, @Query("fieldName") String field,
                                                                   @Query("term") String term, @Query("token") String token, @Query("timezone") String timeZone, @Query("locale") String locale);


    /**
     * Returns the dashboard with provided ID in the specified repository
     *
     * @param repositoryId       ID of the repository thats dashboard should be retrieved
     * @param dashboardId        ID of the dashboard to be retrieved
     * @param token              token obtained via successful login using GET token service
     * @param timeZone           requested time zone
     *
     * @return                   the dashboard with provided ID
     */
    @Deprecated
    @GET("repositories/{repositoryId}/dashboards/{dashboardId}")
    Call<DashboardData> getSingleDashboard(@Path("repositoryId") String repositoryId, @Path("dashboardId") String dashboardId, @Query("token") String token,
                                                                    @Query("timezone") String timeZone);


    /**
     * Returns the data for a query in specified repository
     *
     * @param repositoryId       ID of the repository whose data must be returned
     * @param query              query whose data must be returned
     * @param token              token obtained via successful login using GET token service
     * @param timeZone           requested time zone
     * @param dateFilter         the period of time in reference to current time
     *
     * @return                   the data for the query in specified repository
     */
    @Deprecated
    @GET("repositories/{repositoryId}/data/{query}")
    Call<ResponseBody> getViewletData(@Path("repositoryId") String repositoryId, @Path("query") String query, @Query("token") String token,
                                                                 @Query("timezone") String timeZone, @Query("dateFilter") String dateFilter);


    /**
     * Returns trend data for a query
     *
     * @param repositoryId       ID of the repository whose data is to be retrieved
     * @param query              query whose trend is to be retrieved
     * @param token              token obtained via successful login using GET token service
     * @param timeZone           requested time zone
     * @param dateFilter         filter by date
     *
     * @return                   trend data
     */
    @Deprecated
    @GET("repositories/{repositoryId}/trend/{query}")
    Call<ResponseBody> getDataTrend(@Path("repositoryId") String repositoryId, @Path("query") String query, @Query("token") String token,
                                                                 @Query("timezone") String timeZone, @Query("dateFilter") String dateFilter);

}
