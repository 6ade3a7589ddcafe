/*
 * Builds and scrambles 12-byte command frames. sendBytes puts up to 10 payload bytes between a
 * lead byte and an additive checksum and then runs Encrypt. Encrypt chains each byte through a key
 * row chosen by the output byte before it. decrypt undoes this by reading the key row from the
 * previous ciphertext byte.
 */
package com.ixvenia.rejoapplication.Manager;

public class EnDesCommand {
  /**
   * 加密数组转换
   */
  static public byte[][] KeyTab = {};
 
  /**
   * Adds the signed bytes at indexes 0 to offset-1. sendBytes keeps only the low 8 bits: a
   * zero-intensity single frame adds 0x23, 0x5a, 1 and 0x31 to get 175, stored as (byte) 0xAF.
   */
  public static int calcCheckSum(byte[] data, int offset) {
    int i = 0;
    int checkSum = 0;
 
    for (i = 0; i < offset; i++) {
      checkSum += data[i];
    }
    return checkSum;
  }
 
  /**
   * Both low and high can be returned.
   */
  public static int getRandomNumber(int low, int high) {
    return low + (int) (Math.random() * (high - low + 1));
  }
 
  /**
   * The low two bits of data pick one of rows 0 to 3, and i picks the column; Encrypt and decrypt
   * use columns 1 to 11.
   */
  public static byte GetTabKey(Byte data, int i) {
    int id = data.byteValue() & 0x03;
    return KeyTab[id][i];
  }
 
  //返回的是获取定的12字节bytes
  public static byte[] Encrypt(byte[] data) {
    // Byte 0 is copied as the seed. Each later byte becomes (key ^ seed ^ input) + key, with the
    // key row taken from the previous output byte, and data needs at least 12 bytes.
    byte length = 12;
    int i = 1;
    byte u1, u2, u3;
    byte[] encryptData = new byte[length];
 
    byte ucSeed = encryptData[0] = data[0];
 
    for (i = 1; i < length; i++) {
      u1 = GetTabKey(encryptData[i - 1], i);
      u2 = ucSeed;
      u3 = data[i];
      encryptData[i] = (byte) ( (u1 ^ u2 ^ u3) + u1);
    }
    return encryptData;
  }
 
  /**
   * Uses the previous ciphertext byte to find the key, which matches Encrypt's use of its previous
   * output; it subtracts the key and then XORs with the key and the seed.
   */
  static public byte[] decrypt(byte[] data) {
    byte u1, u2, u3;
    byte length = 12;
    int i = 1;
    byte[] decryptData = new byte[length];
 
    byte ucSeed = decryptData[0] = data[0];
    for (i = 1; i < length; i++) {
      u1 = GetTabKey(data[i - 1], i);
      u2 = ucSeed;
      u3 = (byte) (data[i] - u1);
      decryptData[i] = (byte) (u1 ^ u2 ^ u3);
    }
    return decryptData;
  }

  /**
   * originCount may be at most 10, because payload bytes fill indexes 1 to originCount and index
   * 11 holds the checksum of bytes 0 to 10.
   */
  public static byte[] sendBytes(byte[] originBuffer, int originCount) {
    int countTab = 12;
    byte[] imageTab = new byte[countTab];
    imageTab[0] = 0x23;
    for (int i = 0; i < originCount; i ++) {
      byte b = originBuffer[i];
      imageTab[i + 1] = b;
    }
    imageTab[countTab - 1] = (byte)calcCheckSum(imageTab, countTab - 1);
    for (int i = 0; i < countTab; i ++) {
      byte b= imageTab[i] ;
    }
    imageTab = Encrypt(imageTab);
    return imageTab;
  }
}
