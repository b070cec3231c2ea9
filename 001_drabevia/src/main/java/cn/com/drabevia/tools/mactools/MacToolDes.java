/*
 * Computes an 8-byte MAC by XOR-folding the data into one 8-byte block and encrypting that block
 * with the project's Des class. The no-argument constructor creates no Des, so resetKey has to be
 * called before createMac.
 */
package cn.com.drabevia.tools.mactools;

import cn.com.drabevia.tools.encode.Des;
import cn.com.drabevia.tools.encode.EncryptException;

/**
 * <P>Description: 利用Des实现MAC算法工具类</P>
 */
public class MacToolDes {
    Des _des;
    public MacToolDes() {
    }

    public MacToolDes(byte[] bKey) {
        _des = new Des(bKey);
    }

    /**
     * 实现MAC算法
     * @param data byte[] 要计算MAC值的数据
     * @return byte[]
     * @throws EncryptException
     */
    public byte[] createMac(byte[] data) throws EncryptException {
        int len = data.length;
        byte[] mac = new byte[8];
        // A short final block XORs only the bytes it has, which works like zero padding. Empty
        // data encrypts eight zero bytes.
        for (int i = 0; i < len; i+= 8) {
            for (int j = 0; j < 8 && (i + j) < len; j++) {
                mac[j] ^= data[i + j];
            }
        }

        return _des.encode(mac);
    }

    /**
     * 通过传入的密钥重新设置密钥
     * @param bKey
     * @throws EncryptException
     */
    public void resetKey(byte[] bKey) throws EncryptException {
        if (_des == null) {
            _des = new Des(bKey);
        } else {
            _des.resetKey(bKey);
        }
    }

}
