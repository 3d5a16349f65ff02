package com.tapsdk.tapad;

import java.util.UUID;

/**
 * Immutable ad request built with a Builder. The fields are read as they are by the loaders; the
 * String fields may be null.
 */
public final class AdRequest {

    public final long spaceId;
    public final String userId;
    public final String extra1;
    public final String rewardName;
    public final int rewardAmount;
    public final String query;
    public final long minaId;
    public final boolean fromChangeAd;
    public final int changeAdTimes;
    public final int expressViewAcceptedWidth;
    public final int expressViewAcceptedHeight;
    /**
     * A fresh random id on each built request. Each load attempt works on a snapshot that carries
     * its own.
     */
    public final String requestId;

    private AdRequest(Builder builder, String requestId) {
        spaceId = builder.spaceId;
        userId = builder.userId;
        extra1 = builder.extra1;
        rewardName = builder.rewardName;
        rewardAmount = builder.rewardAmount;
        query = builder.query;
        minaId = builder.minaId;
        fromChangeAd = builder.fromChangeAd;
        changeAdTimes = builder.changeAdTimes;
        expressViewAcceptedWidth = builder.expressViewAcceptedWidth;
        expressViewAcceptedHeight = builder.expressViewAcceptedHeight;
        this.requestId = requestId;
    }

    /**
     * Returns a copy of the placement fields with a new random requestId, so every load attempt
     * is sent under its own id and later changes by the app cannot reach it.
     */
    AdRequest snapshotForLoadAttempt() {
        Builder builder = new Builder()
                .withSpaceId(spaceId)
                .withUserId(userId)
                .withExtra1(extra1)
                .withRewardName(rewardName)
                .withRewardAmount(rewardAmount)
                .withQuery(query)
                .withMinaId(minaId)
                .withFromChangeAd(fromChangeAd)
                .withChangeAdTimes(changeAdTimes)
                .withExpressViewAcceptedSize(expressViewAcceptedWidth, expressViewAcceptedHeight);
        return new AdRequest(builder, UUID.randomUUID().toString());
    }

    public static final class Builder {

        private long spaceId;
        private String userId;
        private String extra1;
        private String rewardName;
        private int rewardAmount;
        private String query;
        private long minaId;
        private boolean fromChangeAd;
        private int changeAdTimes;
        private int expressViewAcceptedWidth;
        private int expressViewAcceptedHeight;

        public Builder() {

        }

        public Builder withSpaceId(long spaceId) {
            this.spaceId = spaceId;
            return this;
        }

        public Builder withUserId(String userId) {
            this.userId = userId;
            return this;
        }

        /**
         * Sent to the server as reward_extras.
         */
        public Builder withExtra1(String extra1) {
            this.extra1 = extra1;
            return this;
        }

        public Builder withRewardName(String rewardName) {
            this.rewardName = rewardName;
            return this;
        }

        public Builder withRewardAmount(int rewardAmount) {
            this.rewardAmount = rewardAmount;
            return this;
        }

        public Builder withQuery(String query) {
            this.query = query;
            return this;
        }

        public Builder withMinaId(long minaId) {
            this.minaId = minaId;
            return this;
        }

        public Builder withFromChangeAd(boolean fromChangeAd) {
            this.fromChangeAd = fromChangeAd;
            return this;
        }

        public Builder withChangeAdTimes(int changeAdTimes) {
            this.changeAdTimes = changeAdTimes;
            return this;
        }

        public Builder withExpressViewAcceptedSize(int width, int height) {
            this.expressViewAcceptedWidth = width;
            this.expressViewAcceptedHeight = height;
            return this;
        }

        /**
         * Never throws and checks no field: space id 0 is accepted, since the fallback ads are
         * built with it.
         */
        public AdRequest build() {
            return new AdRequest(this, UUID.randomUUID().toString());
        }
    }
}
