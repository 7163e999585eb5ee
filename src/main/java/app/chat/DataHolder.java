package app.chat;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import app.security.Logger;

/**
 * One-shot handoff store. Each stored value can be read once.
 */
public class DataHolder {

    private static Map<String, Object>dataStore = new ConcurrentHashMap<String, Object>();
    /**
     * UUID를 Key로 하여 데이터를 반환하고, 해당 데이터를 제거한다.
     *
     * @param uuid 데이터를 식별하는 UUID
     * @return uuid에 연관된 데이터, 없으면 null
     */
    public static Object take(Object uuid) {
        if ( uuid != null) {
            String strUUID = (String) uuid;
            if (dataStore.containsKey( strUUID )) {
                Object data = dataStore.get( strUUID );
                dataStore.remove( strUUID );
                return data;
            }
        }

        return null;
    }

    /**
     * 데이터를 새 UUID Key로 저장한다. ArrayList와 HashMap은 복사본을 저장한다.
     *
     * @param rawData 저장할 데이터
     * @return 저장한 데이터를 식별하는 Key UUID
     */
    public static String store(Object rawData) {
        String uuid = UUID.randomUUID().toString();

        if( rawData instanceof ArrayList ) {
            rawData = ((ArrayList) rawData).clone();
        }
        else if( rawData instanceof HashMap ) {
            rawData = ((HashMap) rawData).clone();
        }
        else if( rawData instanceof String ) {
            //nothing
        }

        Logger.debug("PUT DATA HOLDER : "+rawData);

        if( rawData != null )
            dataStore.put(uuid, rawData);
        return uuid;
    }


    /**
     * UUID를 Key로 하여 데이터를 반환하고, take와 같이 해당 데이터를 제거한다.
     *
     * @param uuid 데이터를 식별하는 UUID
     * @return uuid에 연관된 데이터, 없으면 null
     */
    public static Object retrieve(String uuid) {
        return take( uuid );
    }
}
