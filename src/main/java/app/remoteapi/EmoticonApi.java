package app.remoteapi;

import i7.o_2;
import i7.s_2;

import java.util.Map;

public interface EmoticonApi extends ApiService {
    @i7.f_2("emoticon-api/v0/emoticon/{emoticonPackId}")
    g7.b_2<String> getEmoticonPack(@i7.j_2 Map<String, String> header, @s_2("emoticonPackId") String emoticonPackId);  // 이모콘팩정보
    @i7.f_2("emoticon-api/v0/emoticon")
    g7.b_2<String> getEmoticons(@i7.j_2 Map<String, String> header);  // 이모콘목록

    @o_2("api-auth/v0/token")
    g7.b_2<String> getApiToken(@i7.j_2 Map<String, String> header, @i7.a_2 String jsonText);
}
