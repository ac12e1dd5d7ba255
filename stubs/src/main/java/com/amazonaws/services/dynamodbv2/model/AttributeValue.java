// Stand-in for the SDK class of this name, written from this project's callers.
package com.amazonaws.services.dynamodbv2.model;

import java.nio.ByteBuffer;
import java.util.List;
import java.util.Map;
import java.util.Objects;

/** One attribute value; exactly one of its fields is set. */
public class AttributeValue {
    private String mS;
    private String mN;
    private ByteBuffer mB;
    private List<String> mSS;
    private List<String> mNS;
    private List<ByteBuffer> mBS;
    private Map<String, AttributeValue> mM;
    private List<AttributeValue> mL;
    private Boolean mNULL;
    private Boolean mBOOL;

    public String getS() { return mS; }
    public void setS(String value) { mS = value; }
    public AttributeValue withS(String value) { mS = value; return this; }

    public String getN() { return mN; }
    public void setN(String value) { mN = value; }
    public AttributeValue withN(String value) { mN = value; return this; }

    public ByteBuffer getB() { return mB; }
    public void setB(ByteBuffer value) { mB = value; }
    public AttributeValue withB(ByteBuffer value) { mB = value; return this; }

    public List<String> getSS() { return mSS; }
    public void setSS(List<String> value) { mSS = value; }
    public AttributeValue withSS(List<String> value) { mSS = value; return this; }

    public List<String> getNS() { return mNS; }
    public void setNS(List<String> value) { mNS = value; }
    public AttributeValue withNS(List<String> value) { mNS = value; return this; }

    public List<ByteBuffer> getBS() { return mBS; }
    public void setBS(List<ByteBuffer> value) { mBS = value; }
    public AttributeValue withBS(List<ByteBuffer> value) { mBS = value; return this; }

    public Map<String, AttributeValue> getM() { return mM; }
    public void setM(Map<String, AttributeValue> value) { mM = value; }
    public AttributeValue withM(Map<String, AttributeValue> value) { mM = value; return this; }

    public List<AttributeValue> getL() { return mL; }
    public void setL(List<AttributeValue> value) { mL = value; }
    public AttributeValue withL(List<AttributeValue> value) { mL = value; return this; }

    public Boolean isNULL() { return mNULL; }
    public void setNULL(Boolean value) { mNULL = value; }
    public AttributeValue withNULL(Boolean value) { mNULL = value; return this; }

    public Boolean isBOOL() { return mBOOL; }
    public void setBOOL(Boolean value) { mBOOL = value; }
    public AttributeValue withBOOL(Boolean value) { mBOOL = value; return this; }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof AttributeValue)) {
            return false;
        }
        AttributeValue v = (AttributeValue) o;
        return Objects.equals(mS, v.mS)
            && Objects.equals(mN, v.mN)
            && Objects.equals(mB, v.mB)
            && Objects.equals(mSS, v.mSS)
            && Objects.equals(mNS, v.mNS)
            && Objects.equals(mBS, v.mBS)
            && Objects.equals(mM, v.mM)
            && Objects.equals(mL, v.mL)
            && Objects.equals(mNULL, v.mNULL)
            && Objects.equals(mBOOL, v.mBOOL);
    }

    @Override
    public int hashCode() {
        return Objects.hash(mS, mN, mB, mSS, mNS, mBS, mM, mL, mNULL, mBOOL);
    }

    /** Names each field that is set, e.g. {@code {S: abc,}}. */
    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder("{");
        if (mS != null) sb.append("S: ").append(mS).append(",");
        if (mN != null) sb.append("N: ").append(mN).append(",");
        if (mB != null) sb.append("B: ").append(mB).append(",");
        if (mSS != null) sb.append("SS: ").append(mSS).append(",");
        if (mNS != null) sb.append("NS: ").append(mNS).append(",");
        if (mBS != null) sb.append("BS: ").append(mBS).append(",");
        if (mM != null) sb.append("M: ").append(mM).append(",");
        if (mL != null) sb.append("L: ").append(mL).append(",");
        if (mNULL != null) sb.append("NULL: ").append(mNULL).append(",");
        // The SDK adds no comma after BOOL, the last field, so it prints {BOOL: true} where this
        // stub prints {BOOL: true,}.
        if (mBOOL != null) sb.append("BOOL: ").append(mBOOL).append(",");
        return sb.append("}").toString();
    }
}
