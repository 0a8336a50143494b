/*
 * Splits a received byte buffer of KEY=VALUE lines ended by CRLF into an insertion-ordered map of
 * key names to raw value bytes. Parse walks the bytes once, switching between collecting a key, a
 * plain value, a chain value that may hold '=' and bare CR bytes, and a length-prefixed binary
 * value after DATA or CERT. A pair is stored when its line ends, or when a binary value reaches
 * its declared length. Callers then read values with getResponse or hasResponse.
 */
package com.fenlalio.slavesdk;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

class MPOSResponse {

    /**
     * Keeps pairs in arrival order; a repeated key replaces the earlier value but keeps its first
     * position.
     */
    private Map<String, byte[]> mResponse;

    public MPOSResponse() {
        mResponse = new LinkedHashMap<String, byte[]>();
    }

    /**
     * Parses a received response of KEY=VALUE lines separated by CRLF into key/value pairs.
     * Values of DATA and CERT keys are read as length-prefixed binary data.
     * @param response - array of bytes that was received
     * @param offset - index of the first byte to parse
     * @param count - index up to which bytes are parsed
     * @return the parsed response, empty if the input is invalid
     */
    public static MPOSResponse Parse(byte[] response, int offset, int count)
    {
        MPOSResponse data = new MPOSResponse();

        if(response == null || response.length == 0
                || count <= 0 || offset < 0){
            return data;
        }

        // An offset equal to the length, or any offset not below count, passes these checks, and
        // the loop then adds nothing.
        if(offset > response.length || count > response.length) {
            return data;
        }

        byte[] crlf = "\r\n".getBytes();
        byte lastChar = 0;
        boolean fillKeyArray = true;
        boolean readingCryptoData = false;
        boolean readingCertData = false;
        // Only a placeholder until the two prefix bytes are read, so the size check below cannot
        // end the value early.
        int cryptoDataLength = 2;
        List<Byte> keyArray = new ArrayList<Byte>();
        List<Byte> valueArray = new ArrayList<Byte>();

        // count is an exclusive end index, not a byte count: offset 3 with count 10 reads bytes 3
        // to 9.
        for(int i = offset; i < count; i++)
        {
            // While a binary value is read, every byte takes this branch, so '=', CR and LF inside
            // it are kept as data.
            if(readingCryptoData || (response[i] == '=' || response[i] == crlf[0] || response[i] == crlf[1]))
            {
                if(!readingCryptoData && response[i] == '=') // end of key. Start writting value
                {
                    if(readingCertData)
                    {
                        valueArray.add(response[i]);
                    }
                    else
                    {
                        fillKeyArray = false;
                        String keyName = new String(ByteArray.toByteArray(keyArray));

                        // Key names match regardless of case.
                        if(keyName.equalsIgnoreCase("DATA") || keyName.equalsIgnoreCase("CERT"))
                        {
                            readingCryptoData = true;
                        }
                        else if(keyName.equalsIgnoreCase("PRIMARY_CHAIN") || keyName.equalsIgnoreCase("SECONDARY_CHAIN"))
                        {
                            readingCertData = true;
                        }
                        else if(keyName.equalsIgnoreCase("CHAIN"))
                        {
                            readingCertData = true;
                        }
                        else
                        {
                            readingCertData = false;
                        }
                    }
                }
                else if(!readingCryptoData &&  lastChar == crlf[0] && response[i] == crlf[1]) // End line
                {
                    fillKeyArray = true;

                    // A line with no key, such as the CRLF after a binary value, stores nothing.
                    if(keyArray.size() > 0)
                    {
                        String keyName = new String(ByteArray.toByteArray(keyArray));
                        data.setResponse(keyName, ByteArray.toByteArray(valueArray));
                    }

                    keyArray.clear();
                    valueArray.clear();
                    // Chain mode lasts one line only.
                    readingCertData = false;
                }
                else if(readingCryptoData) // crypt data section
                {
                    valueArray.add(response[i]);
                    if(valueArray.size() == 2)
                    {
                        // the first two bytes hold the length of the crypt data
                        String length = ByteArray.bytesToHex(ByteArray.toByteArray(valueArray));
                        // A length below 2 counts as 2: the value is the prefix alone.
                        cryptoDataLength = Math.max(2, Integer.parseInt(length, 16));
                    }
                    // The length counts its own two prefix bytes: prefix 0x00 0x05 gives "0005",
                    // which is 5, so the stored value is the prefix plus three data bytes.
                    if(valueArray.size() == cryptoDataLength)
                    {
                        fillKeyArray = true;
                        readingCryptoData = false;

                        if(keyArray.size() > 0)
                        {
                            String keyName = new String(ByteArray.toByteArray(keyArray));

                            data.setResponse(keyName, ByteArray.toByteArray(valueArray));
                        }

                        keyArray.clear();
                        valueArray.clear();
                    }
                }
                else if(readingCertData && response[i] == '=')
                {
                    valueArray.add(response[i]);
                }
                else if(readingCertData && (i + 1 >= response.length || response[i + 1] != crlf[1]))
                {
                    valueArray.add(response[i]);
                }
            }
            else if(fillKeyArray)
            {
                keyArray.add(response[i]);
            }
            else
            {
                valueArray.add(response[i]);
            }
            // Lets the end-of-line test see whether an LF follows a CR.
            lastChar = response[i];
        }

        // A pair still being read when the loop stops is not stored.
        return data;
    }

    @Override
    public String toString()
    {
        StringBuilder sb =  new StringBuilder();

        sb.append("MPOSResponse\r\n");
        sb.append("{\r\n");

        for (Map.Entry<String, byte[]> pair : mResponse.entrySet()) {

            sb.append("\tKey = ");
            sb.append(pair.getKey());

            // Only the exact key DATA is hidden; other keys print their bytes as text.
            if(!"DATA".equals(pair.getKey()))
            {
                sb.append(", Value = ");
                sb.append(new String(pair.getValue()));
            }
            else{
                sb.append(", Value = Crypt Data");
            }

            sb.append(";\r\n");
        }

        sb.append("}\r\n");
        return sb.toString();
    }

    /**
     * A missing key gives an empty array, so use hasResponse to tell it from a stored empty value.
     */
    public byte[] getResponse(String key)
    {
        if (mResponse.containsKey(key))
        {
            return mResponse.get(key);
        }
        else
        {
            return new byte[0];
        }
    }

    public boolean hasResponse(String key)
    {
        return mResponse.containsKey(key);
    }

    public void setResponse(String key, byte[] value)
    {
        mResponse.put(key, value);
    }
}
