/*
 * Declares the Retrofit endpoints for the profile feature: one GET that reads a user profile and
 * two POSTs that follow or unfollow a user. Retrofit builds the implementation, and the suspend
 * functions must be called from a coroutine.
 */
package com.taptap.sdk.profile.internal.network.api

import com.taptap.sdk.base.network.annotation.Module
import com.taptap.sdk.profile.androidx.internal.network.request.FollowRequest
import com.taptap.sdk.profile.androidx.internal.network.request.UnfollowRequest
import com.taptap.sdk.profile.androidx.internal.network.response.FriendshipResponse
import com.taptap.sdk.profile.internal.network.response.UserProfileResponse
import com.taptap.sdk.retrofit2.http.Body
import com.taptap.sdk.retrofit2.http.GET
import com.taptap.sdk.retrofit2.http.POST
import com.taptap.sdk.retrofit2.http.QueryMap

@Module(name = "TapProfile", version = "4.10.9")
interface UserProfileApi {

    /**
     * Each entry in queryMap becomes a query parameter, so the caller decides which profile is
     * requested.
     */
    @GET("/account/v1/profile")
    suspend fun getUserProfile(@QueryMap queryMap: Map<String, String>): UserProfileResponse

    /**
     * Follow and unfollow both return FriendshipResponse, so callers read either result the same
     * way.
     */
    @POST("/friendship/v1/create")
    suspend fun follow(@Body request: FollowRequest): FriendshipResponse

    @POST("/friendship/v1/delete")
    suspend fun unfollow(@Body request: UnfollowRequest): FriendshipResponse
}
