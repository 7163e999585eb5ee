package app.remoteapi;

/** Marker of the Retrofit service interfaces (TalkApi, AuthApi, EmoticonApi, FcmApi, ZoomApi). */
public interface ApiService {
}
