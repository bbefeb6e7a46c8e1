package com.lanleria.trawler.model;

import b.c.c.g_2;
import b.c.c.x.c_2;

/**
 * One shark length reading. The length type is stored as a nested object holding mainId.
 */
public class SharkBiologySampleLength {

    @c_2(value="uuid")
    String uuid;

    @c_2(value="length_type")
    LengthType lengthType;

    @c_2(value="length")
    Integer length;


    public SharkBiologySampleLength() {
    }

    public String toJson() {
        return new g_2().b().r(this);
    }

    public String getUuid() { return uuid; }

    public Integer getLength() { return length; }


    /**
     * Returns -1 when no length type has been set, so -1 cannot be used as a real id.
     */
    public int getLengthTypeId() {
        if(lengthType!=null) {
            return lengthType.getMainId();
        } else {
            return -1;
        }
    }

    public void setUuid(String uuid) { this.uuid = uuid; }

    public void setLength(Integer length) { this.length = length; }



    public void setLengthType(int lengthTypeId) { this.lengthType = new LengthType(lengthTypeId); }


    class LengthType {

        @c_2(value="mainId")
        int mainId;

        public LengthType(int mainId) {
            this.mainId = mainId;
        }

        public int getMainId() { return mainId; }
    }

}
