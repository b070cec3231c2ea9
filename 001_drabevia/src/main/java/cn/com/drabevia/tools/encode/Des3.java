/*
 * Encrypts one 8-byte block with DES under an 8-byte key, working bit by bit on byte and int
 * arrays in which bit position 1 is the 0x80 bit of element 0. DES first builds sixteen 6-element
 * round keys through SubKey. SubKey packs the key with KEY_PC1 and then, for each round, rotates
 * it once or twice with KEY_LS and selects 48 bits with KEY_PC2. The block passes through
 * TEXT_IPrank, then sixteen rounds in which TEXT_MULchange_Ln and TEXT_MULchange_Rn each compute
 * the same round from the same halves and return the new left and the new right half, then
 * TEXT_IPinverse on the swapped halves. The class has no fields: every table and buffer is a local
 * rebuilt on each call.
 */
package cn.com.drabevia.tools.encode;

import cn.com.drabevia.tools.StringTool;

public class Des3 {

    /**
     * Builds the output one bit at a time: output bit count+1 is copied from input position
     * IP[count], so the first output bit is input bit 58. Only TEXT[0..7] are read, so a shorter
     * array throws ArrayIndexOutOfBoundsException and extra bytes are ignored. The result is a new
     * array and TEXT is left unchanged.
     */
    byte[] TEXT_IPrank(byte[] TEXT) {
        byte[] buffer = new byte[8];
        int[] IP = {58, 50, 42, 34, 26, 18, 10, 2,
                60, 52, 44, 36, 28, 20, 12, 4,
                62, 54, 46, 38, 30, 22, 14, 6,
                64, 56, 48, 40, 32, 24, 16, 8,
                57, 49, 41, 33, 25, 17, 9, 1,
                59, 51, 43, 35, 27, 19, 11, 3,
                61, 53, 45, 37, 29, 21, 13, 5,
                63, 55, 47, 39, 31, 23, 15, 7};
        int count;
        int set;
        for (count = 0; count < 64; count++) {
            // A 1-based position p lives in byte (p-1)/8 under mask 0x80 >> ((p-1)%8). For p = 58
            // that is byte 7, mask 0x40.
            if ((TEXT[(IP[count] - 1) / 8] & (0x80 >> ((IP[count] - 1) % 8))) != 0) {
                set = 128;
            } else {
                set = 0;
            }
            // set is 128 or 0, shifted right to the output bit's place. OR works only because
            // buffer starts all zero, and the compound assignment narrows 128 to the byte -128
            // without error.
            buffer[count / 8] |= set >> (count % 8);
        }
        return buffer;
    }

    /**
     * Runs one Feistel round on copies of the halves and returns the new left half, which equals
     * the old Rn. It still computes the whole round function, the same steps TEXT_MULchange_Rn
     * takes. Ln and Rn must hold at least 4 bytes and Kn at least 6, and none of the three arrays
     * is modified.
     */
    byte[] TEXT_MULchange_Ln(byte[] Ln, byte[] Rn, int[] Kn) {
        int count;
        byte[] buffer1 = new byte[6];
        byte[] buffer2 = new byte[4];
        byte[] buffer3 = new byte[4];
        int set = 0;
        byte[] Ln_local = new byte[4];
        byte[] Rn_local = new byte[4];
        // Copies are taken so the swap at the end can overwrite both halves without touching the
        // caller's arrays; DES passes the same Rn array to both round methods.
        System.arraycopy(Ln, 0, Ln_local, 0, 4);
        System.arraycopy(Rn, 0, Rn_local, 0, 4);

        // E lists, for each of the 48 expanded bits, the 1-based position in Rn it copies. Sixteen
        // of the 32 positions appear twice (for example 4 and 5, and 32 and 1 at the two ends), so
        // 32 bits grow to 48.
        byte[] E = {32, 1, 2, 3, 4, 5,
                4, 5, 6, 7, 8, 9,
                8, 9, 10, 11, 12, 13,
                12, 13, 14, 15, 16, 17,
                16, 17, 18, 19, 20, 21,
                20, 21, 22, 23, 24, 25,
                24, 25, 26, 27, 28, 29,
                28, 29, 30, 31, 32, 1};
        // bs holds eight lookup tables of 64 entries, each entry a 4-bit value from 0 to 15. An
        // index not assigned below keeps the 0 it got at allocation. The S-box loop further down
        // reads entry row*16 + column, with row 0..3 and column 0..15.
        byte[][] bs = new byte[8][];

        byte[] bs1 = new byte[64];
        bs1[0] = 14;
        bs1[1] = 4;
        bs1[2] = 13;
        bs1[3] = 1;
        bs1[4] = 2;
        bs1[5] = 15;
        bs1[6] = 11;
        bs1[7] = 8;
        bs1[8] = 3;
        bs1[9] = 10;
        bs1[10] = 6;
        bs1[11] = 12;
        bs1[12] = 5;
        bs1[13] = 9;
        bs1[15] = 7;
        bs1[17] = 15;
        bs1[18] = 7;
        bs1[19] = 4;
        bs1[20] = 14;
        bs1[21] = 2;
        bs1[22] = 13;
        bs1[23] = 1;
        bs1[24] = 10;
        bs1[25] = 6;
        bs1[26] = 12;
        bs1[27] = 11;
        bs1[28] = 9;
        bs1[29] = 5;
        bs1[30] = 3;
        bs1[31] = 8;
        bs1[32] = 4;
        bs1[33] = 1;
        bs1[34] = 14;
        bs1[35] = 8;
        bs1[36] = 13;
        bs1[37] = 6;
        bs1[38] = 2;
        bs1[39] = 11;
        bs1[40] = 15;
        bs1[41] = 12;
        bs1[42] = 9;
        bs1[43] = 7;
        bs1[44] = 3;
        bs1[45] = 10;
        bs1[46] = 5;
        bs1[48] = 15;
        bs1[49] = 12;
        bs1[50] = 8;
        bs1[51] = 2;
        bs1[52] = 4;
        bs1[53] = 9;
        bs1[54] = 1;
        bs1[55] = 7;
        bs1[56] = 5;
        bs1[57] = 11;
        bs1[58] = 3;
        bs1[59] = 14;
        bs1[60] = 10;
        bs1[62] = 6;
        bs1[63] = 13;
        // bs[i] serves the i-th 6-bit group of the expanded block, so the order of these
        // assignments fixes which table each group uses.
        bs[0] = bs1;

        byte[] bs2 = new byte[64];
        bs2[0] = 15;
        bs2[1] = 1;
        bs2[2] = 8;
        bs2[3] = 14;
        bs2[4] = 6;
        bs2[5] = 11;
        bs2[6] = 3;
        bs2[7] = 4;
        bs2[8] = 9;
        bs2[9] = 7;
        bs2[10] = 2;
        bs2[11] = 13;
        bs2[12] = 12;
        bs2[14] = 5;
        bs2[15] = 10;
        bs2[16] = 3;
        bs2[17] = 13;
        bs2[18] = 4;
        bs2[19] = 7;
        bs2[20] = 15;
        bs2[21] = 2;
        bs2[22] = 8;
        bs2[23] = 14;
        bs2[24] = 12;
        bs2[26] = 1;
        bs2[27] = 10;
        bs2[28] = 6;
        bs2[29] = 9;
        bs2[30] = 11;
        bs2[31] = 5;
        bs2[33] = 14;
        bs2[34] = 7;
        bs2[35] = 11;
        bs2[36] = 10;
        bs2[37] = 4;
        bs2[38] = 13;
        bs2[39] = 1;
        bs2[40] = 5;
        bs2[41] = 8;
        bs2[42] = 12;
        bs2[43] = 6;
        bs2[44] = 9;
        bs2[45] = 3;
        bs2[46] = 2;
        bs2[47] = 15;
        bs2[48] = 13;
        bs2[49] = 8;
        bs2[50] = 10;
        bs2[51] = 1;
        bs2[52] = 3;
        bs2[53] = 15;
        bs2[54] = 4;
        bs2[55] = 2;
        bs2[56] = 11;
        bs2[57] = 6;
        bs2[58] = 7;
        bs2[59] = 12;
        bs2[61] = 5;
        bs2[62] = 14;
        bs2[63] = 9;
        bs[1] = bs2;

        byte[] bs3 = new byte[64];
        bs3[0] = 10;
        bs3[2] = 9;
        bs3[3] = 14;
        bs3[4] = 6;
        bs3[5] = 3;
        bs3[6] = 15;
        bs3[7] = 5;
        bs3[8] = 1;
        bs3[9] = 13;
        bs3[10] = 12;
        bs3[11] = 7;
        bs3[12] = 11;
        bs3[13] = 4;
        bs3[14] = 2;
        bs3[15] = 8;
        bs3[16] = 13;
        bs3[17] = 7;
        bs3[19] = 9;
        bs3[20] = 3;
        bs3[21] = 4;
        bs3[22] = 6;
        bs3[23] = 10;
        bs3[24] = 2;
        bs3[25] = 8;
        bs3[26] = 5;
        bs3[27] = 14;
        bs3[28] = 12;
        bs3[29] = 11;
        bs3[30] = 15;
        bs3[31] = 1;
        bs3[32] = 13;
        bs3[33] = 6;
        bs3[34] = 4;
        bs3[35] = 9;
        bs3[36] = 8;
        bs3[37] = 15;
        bs3[38] = 3;
        bs3[40] = 11;
        bs3[41] = 1;
        bs3[42] = 2;
        bs3[43] = 12;
        bs3[44] = 5;
        bs3[45] = 10;
        bs3[46] = 14;
        bs3[47] = 7;
        bs3[48] = 1;
        bs3[49] = 10;
        bs3[50] = 13;
        bs3[52] = 6;
        bs3[53] = 9;
        bs3[54] = 8;
        bs3[55] = 7;
        bs3[56] = 4;
        bs3[57] = 15;
        bs3[58] = 14;
        bs3[59] = 3;
        bs3[60] = 11;
        bs3[61] = 5;
        bs3[62] = 2;
        bs3[63] = 12;
        bs[2] = bs3;

        byte[] bs4 = new byte[64];
        bs4[0] = 7;
        bs4[1] = 13;
        bs4[2] = 14;
        bs4[3] = 3;
        bs4[5] = 6;
        bs4[6] = 9;
        bs4[7] = 10;
        bs4[8] = 1;
        bs4[9] = 2;
        bs4[10] = 8;
        bs4[11] = 5;
        bs4[12] = 11;
        bs4[13] = 12;
        bs4[14] = 4;
        bs4[15] = 15;
        bs4[16] = 13;
        bs4[17] = 8;
        bs4[18] = 11;
        bs4[19] = 5;
        bs4[20] = 6;
        bs4[21] = 15;
        bs4[23] = 3;
        bs4[24] = 4;
        bs4[25] = 7;
        bs4[26] = 2;
        bs4[27] = 12;
        bs4[28] = 1;
        bs4[29] = 10;
        bs4[30] = 14;
        bs4[31] = 9;
        bs4[32] = 10;
        bs4[33] = 6;
        bs4[34] = 9;
        bs4[36] = 12;
        bs4[37] = 11;
        bs4[38] = 7;
        bs4[39] = 13;
        bs4[40] = 15;
        bs4[41] = 1;
        bs4[42] = 3;
        bs4[43] = 14;
        bs4[44] = 5;
        bs4[45] = 2;
        bs4[46] = 8;
        bs4[47] = 4;
        bs4[48] = 3;
        bs4[49] = 15;
        bs4[51] = 6;
        bs4[52] = 10;
        bs4[53] = 1;
        bs4[54] = 13;
        bs4[55] = 8;
        bs4[56] = 9;
        bs4[57] = 4;
        bs4[58] = 5;
        bs4[59] = 11;
        bs4[60] = 12;
        bs4[61] = 7;
        bs4[62] = 2;
        bs4[63] = 14;
        bs[3] = bs4;

        byte[] bs5 = new byte[64];
        bs5[0] = 2;
        bs5[1] = 12;
        bs5[2] = 4;
        bs5[3] = 1;
        bs5[4] = 7;
        bs5[5] = 10;
        bs5[6] = 11;
        bs5[7] = 6;
        bs5[8] = 8;
        bs5[9] = 5;
        bs5[10] = 3;
        bs5[11] = 15;
        bs5[12] = 13;
        bs5[14] = 14;
        bs5[15] = 9;
        bs5[16] = 14;
        bs5[17] = 11;
        bs5[18] = 2;
        bs5[19] = 12;
        bs5[20] = 4;
        bs5[21] = 7;
        bs5[22] = 13;
        bs5[23] = 1;
        bs5[24] = 5;
        bs5[26] = 15;
        bs5[27] = 10;
        bs5[28] = 3;
        bs5[29] = 9;
        bs5[30] = 8;
        bs5[31] = 6;
        bs5[32] = 4;
        bs5[33] = 2;
        bs5[34] = 1;
        bs5[35] = 11;
        bs5[36] = 10;
        bs5[37] = 13;
        bs5[38] = 7;
        bs5[39] = 8;
        bs5[40] = 15;
        bs5[41] = 9;
        bs5[42] = 12;
        bs5[43] = 5;
        bs5[44] = 6;
        bs5[45] = 3;
        bs5[47] = 14;
        bs5[48] = 11;
        bs5[49] = 8;
        bs5[50] = 12;
        bs5[51] = 7;
        bs5[52] = 1;
        bs5[53] = 14;
        bs5[54] = 2;
        bs5[55] = 13;
        bs5[56] = 6;
        bs5[57] = 15;
        bs5[59] = 9;
        bs5[60] = 10;
        bs5[61] = 4;
        bs5[62] = 5;
        bs5[63] = 3;
        bs[4] = bs5;

        byte[] bs6 = new byte[64];
        bs6[0] = 12;
        bs6[1] = 1;
        bs6[2] = 10;
        bs6[3] = 15;
        bs6[4] = 9;
        bs6[5] = 2;
        bs6[6] = 6;
        bs6[7] = 8;
        bs6[9] = 13;
        bs6[10] = 3;
        bs6[11] = 4;
        bs6[12] = 14;
        bs6[13] = 7;
        bs6[14] = 5;
        bs6[15] = 11;
        bs6[16] = 10;
        bs6[17] = 15;
        bs6[18] = 4;
        bs6[19] = 2;
        bs6[20] = 7;
        bs6[21] = 12;
        bs6[22] = 9;
        bs6[23] = 5;
        bs6[24] = 6;
        bs6[25] = 1;
        bs6[26] = 13;
        bs6[27] = 14;
        bs6[29] = 11;
        bs6[30] = 3;
        bs6[31] = 8;
        bs6[32] = 9;
        bs6[33] = 14;
        bs6[34] = 15;
        bs6[35] = 5;
        bs6[36] = 2;
        bs6[37] = 8;
        bs6[38] = 12;
        bs6[39] = 3;
        bs6[40] = 7;
        bs6[42] = 4;
        bs6[43] = 10;
        bs6[44] = 1;
        bs6[45] = 13;
        bs6[46] = 11;
        bs6[47] = 6;
        bs6[48] = 4;
        bs6[49] = 3;
        bs6[50] = 2;
        bs6[51] = 12;
        bs6[52] = 9;
        bs6[53] = 5;
        bs6[54] = 15;
        bs6[55] = 10;
        bs6[56] = 11;
        bs6[57] = 14;
        bs6[58] = 1;
        bs6[59] = 7;
        bs6[60] = 6;
        bs6[62] = 8;
        bs6[63] = 13;
        bs[5] = bs6;

        byte[] bs7 = new byte[64];
        bs7[0] = 4;
        bs7[1] = 11;
        bs7[2] = 2;
        bs7[3] = 14;
        bs7[4] = 15;
        bs7[6] = 8;
        bs7[7] = 13;
        bs7[8] = 3;
        bs7[9] = 12;
        bs7[10] = 9;
        bs7[11] = 7;
        bs7[12] = 5;
        bs7[13] = 10;
        bs7[14] = 6;
        bs7[15] = 1;
        bs7[16] = 13;
        bs7[18] = 11;
        bs7[19] = 7;
        bs7[20] = 4;
        bs7[21] = 9;
        bs7[22] = 1;
        bs7[23] = 10;
        bs7[24] = 14;
        bs7[25] = 3;
        bs7[26] = 5;
        bs7[27] = 12;
        bs7[28] = 2;
        bs7[29] = 15;
        bs7[30] = 8;
        bs7[31] = 6;
        bs7[32] = 1;
        bs7[33] = 4;
        bs7[34] = 11;
        bs7[35] = 13;
        bs7[36] = 12;
        bs7[37] = 3;
        bs7[38] = 7;
        bs7[39] = 14;
        bs7[40] = 10;
        bs7[41] = 15;
        bs7[42] = 6;
        bs7[43] = 8;
        bs7[45] = 5;
        bs7[46] = 9;
        bs7[47] = 2;
        bs7[48] = 6;
        bs7[49] = 11;
        bs7[50] = 13;
        bs7[51] = 8;
        bs7[52] = 1;
        bs7[53] = 4;
        bs7[54] = 10;
        bs7[55] = 7;
        bs7[56] = 9;
        bs7[57] = 5;
        bs7[59] = 15;
        bs7[60] = 14;
        bs7[61] = 2;
        bs7[62] = 3;
        bs7[63] = 12;
        bs[6] = bs7;

        byte[] bs8 = new byte[64];
        bs8[0] = 13;
        bs8[1] = 2;
        bs8[2] = 8;
        bs8[3] = 4;
        bs8[4] = 6;
        bs8[5] = 15;
        bs8[6] = 11;
        bs8[7] = 1;
        bs8[8] = 10;
        bs8[9] = 9;
        bs8[10] = 3;
        bs8[11] = 14;
        bs8[12] = 5;
        bs8[14] = 12;
        bs8[15] = 7;
        bs8[16] = 1;
        bs8[17] = 15;
        bs8[18] = 13;
        bs8[19] = 8;
        bs8[20] = 10;
        bs8[21] = 3;
        bs8[22] = 7;
        bs8[23] = 4;
        bs8[24] = 12;
        bs8[25] = 5;
        bs8[26] = 6;
        bs8[27] = 11;
        bs8[29] = 14;
        bs8[30] = 9;
        bs8[31] = 2;
        bs8[32] = 7;
        bs8[33] = 11;
        bs8[34] = 4;
        bs8[35] = 1;
        bs8[36] = 9;
        bs8[37] = 12;
        bs8[38] = 14;
        bs8[39] = 2;
        bs8[41] = 6;
        bs8[42] = 10;
        bs8[43] = 13;
        bs8[44] = 15;
        bs8[45] = 3;
        bs8[46] = 5;
        bs8[47] = 8;
        bs8[48] = 2;
        bs8[49] = 1;
        bs8[50] = 14;
        bs8[51] = 7;
        bs8[52] = 4;
        bs8[53] = 10;
        bs8[54] = 8;
        bs8[55] = 13;
        bs8[56] = 15;
        bs8[57] = 12;
        bs8[58] = 9;
        bs8[60] = 3;
        bs8[61] = 5;
        bs8[62] = 6;
        bs8[63] = 11;

        bs[7] = bs8;

        // S is only a second name for bs; no copy is made.
        byte[][] S = bs;

        // P gives, for each of the 32 output bits, the 1-based position it takes from the S-box
        // output in buffer2.
        byte[] P = {16, 7, 20, 21, 29, 12, 28, 17,
                1, 15, 23, 26, 5, 18, 31, 10,
                2, 8, 24, 14, 32, 27, 3, 9,
                19, 13, 30, 6, 22, 11, 4, 25};
        // The OR-based bit packing below needs all three buffers to start at zero.
        for (count = 0; count < 6; count++) {
            buffer1[count] = 0;
        }
        for (count = 0; count < 4; count++) {
            buffer2[count] = 0;
            buffer3[count] = 0;
        }

        // Expansion: expanded bit count+1 takes Rn position E[count], so the first expanded bit
        // comes from position 32, the last bit of Rn.
        for (count = 0; count < 48; count++) {
            if ((Rn_local[(E[count] - 1) / 8] & (0x80 >> ((E[count] - 1) % 8))) != 0) {
                set = 128;
            } else {
                set = 0;
            }
            buffer1[count / 8] |= set >> (count % 8);
        }

        // Mixes in the 48-bit round key. Kn holds values 0..255 as ints, and the compound XOR
        // narrows the result to a byte, so only the low 8 bits of each Kn entry matter.
        for (count = 0; count < 6; count++) {
            buffer1[count] ^= Kn[count];
        }

        for (count = 0; count < 48; count++) {
            // A new 6-bit group starts every six input bits. Each bit enters at 0x01 and moves up
            // one place per step, so the group's first bit reaches 0x20 by the S-box lookup below.
            if (count % 6 == 0) {
                set = 0;
            }
            if ((buffer1[count / 8] & (0x80 >> (count % 8))) != 0) {
                set |= 0x1;
            } else {
                set |= 0x0;
            }
            // After a group's sixth bit, set holds b1..b6 with b1 at 0x20 and b6 at 0x01. The
            // index adds 32*b1 + 16*b6 for the row and the middle bits b2..b5 for the column.
            // Group 011011 gives 0 + 16 + 13 = 29, and bs1[29] is 5.
            if ((count + 1) % 6 == 0) {
                // Two 4-bit results share each output byte: groups 0 and 1 both land in
                // buffer2[0], since count/12 is 0 for counts 5 and 11. Shifting by 4 first moves
                // the earlier nibble into the high half before the later one is ORed into the low
                // half.
                buffer2[count / 12] <<= 4;
                buffer2[count / 12] |= S[count / 6][(set & 0x20) + ((set & 0x01) << 4) + ((set & 0x1e) >> 1)];
            }
            // Shifting after the test makes room for the next bit. After a group's sixth bit set
            // is shifted once more, but the next group clears it before that extra shift can reach
            // a lookup.
            set <<= 1;
        }

        // Permutation P scatters the 32 S-box output bits into buffer3, which is the round
        // function's result.
        for (count = 0; count < 32; count++) {
            if ((buffer2[(P[count] - 1) / 8] & (0x80 >> ((P[count] - 1) % 8))) != 0) {
                set = 128;
            } else {
                set = 0;
            }
            buffer3[count / 8] |= set >> (count % 8);
        }

        // Feistel swap: the new right half is buffer3 XOR the old left half, and the new left half
        // is the old right half. set holds the old right byte while Rn_local is overwritten, and
        // the cast back to byte undoes the sign extension from reading it into an int.
        for (count = 0; count < 4; count++) {
            set = Rn_local[count];

            Rn_local[count] = (byte) (buffer3[count] ^ Ln_local[count]);

            Ln_local[count] = (byte) set;
        }

        // Only the new left half leaves this method; the new right half in Rn_local is recomputed
        // by TEXT_MULchange_Rn.
        return Ln_local;
    }

    /**
     * Same round as TEXT_MULchange_Ln, built from identical tables and steps, but returns the new
     * right half, the round function of Rn XOR Ln. DES must pass the left half from before the
     * round, which is why it keeps Ln in temp. A change to a table or step must be made in both
     * methods, or the two returned halves would come from different rounds.
     */
    byte[] TEXT_MULchange_Rn(byte[] Ln, byte[] Rn, int[] Kn) {
        int count;
        byte[] buffer1 = new byte[6];
        byte[] buffer2 = new byte[4];
        byte[] buffer3 = new byte[4];
        int set = 0;
        byte[] Ln_local = new byte[4];
        byte[] Rn_local = new byte[4];
        System.arraycopy(Ln, 0, Ln_local, 0, 4);
        // Working on copies leaves the caller's Ln and Rn intact for the other round method.
        System.arraycopy(Rn, 0, Rn_local, 0, 4);

        // Same expansion table as in TEXT_MULchange_Ln: 32 positions of Rn become 48 bits.
        byte[] E = {32, 1, 2, 3, 4, 5,
                4, 5, 6, 7, 8, 9,
                8, 9, 10, 11, 12, 13,
                12, 13, 14, 15, 16, 17,
                16, 17, 18, 19, 20, 21,
                20, 21, 22, 23, 24, 25,
                24, 25, 26, 27, 28, 29,
                28, 29, 30, 31, 32, 1};
        // Same eight 64-entry tables, read at row*16 + column; unassigned indices hold 0.
        byte[][] bs = new byte[8][];

        byte[] bs1 = new byte[64];
        bs1[0] = 14;
        bs1[1] = 4;
        bs1[2] = 13;
        bs1[3] = 1;
        bs1[4] = 2;
        bs1[5] = 15;
        bs1[6] = 11;
        bs1[7] = 8;
        bs1[8] = 3;
        bs1[9] = 10;
        bs1[10] = 6;
        bs1[11] = 12;
        bs1[12] = 5;
        bs1[13] = 9;
        bs1[15] = 7;
        bs1[17] = 15;
        bs1[18] = 7;
        bs1[19] = 4;
        bs1[20] = 14;
        bs1[21] = 2;
        bs1[22] = 13;
        bs1[23] = 1;
        bs1[24] = 10;
        bs1[25] = 6;
        bs1[26] = 12;
        bs1[27] = 11;
        bs1[28] = 9;
        bs1[29] = 5;
        bs1[30] = 3;
        bs1[31] = 8;
        bs1[32] = 4;
        bs1[33] = 1;
        bs1[34] = 14;
        bs1[35] = 8;
        bs1[36] = 13;
        bs1[37] = 6;
        bs1[38] = 2;
        bs1[39] = 11;
        bs1[40] = 15;
        bs1[41] = 12;
        bs1[42] = 9;
        bs1[43] = 7;
        bs1[44] = 3;
        bs1[45] = 10;
        bs1[46] = 5;
        bs1[48] = 15;
        bs1[49] = 12;
        bs1[50] = 8;
        bs1[51] = 2;
        bs1[52] = 4;
        bs1[53] = 9;
        bs1[54] = 1;
        bs1[55] = 7;
        bs1[56] = 5;
        bs1[57] = 11;
        bs1[58] = 3;
        bs1[59] = 14;
        bs1[60] = 10;
        bs1[62] = 6;
        bs1[63] = 13;
        bs[0] = bs1;

        byte[] bs2 = new byte[64];
        bs2[0] = 15;
        bs2[1] = 1;
        bs2[2] = 8;
        bs2[3] = 14;
        bs2[4] = 6;
        bs2[5] = 11;
        bs2[6] = 3;
        bs2[7] = 4;
        bs2[8] = 9;
        bs2[9] = 7;
        bs2[10] = 2;
        bs2[11] = 13;
        bs2[12] = 12;
        bs2[14] = 5;
        bs2[15] = 10;
        bs2[16] = 3;
        bs2[17] = 13;
        bs2[18] = 4;
        bs2[19] = 7;
        bs2[20] = 15;
        bs2[21] = 2;
        bs2[22] = 8;
        bs2[23] = 14;
        bs2[24] = 12;
        bs2[26] = 1;
        bs2[27] = 10;
        bs2[28] = 6;
        bs2[29] = 9;
        bs2[30] = 11;
        bs2[31] = 5;
        bs2[33] = 14;
        bs2[34] = 7;
        bs2[35] = 11;
        bs2[36] = 10;
        bs2[37] = 4;
        bs2[38] = 13;
        bs2[39] = 1;
        bs2[40] = 5;
        bs2[41] = 8;
        bs2[42] = 12;
        bs2[43] = 6;
        bs2[44] = 9;
        bs2[45] = 3;
        bs2[46] = 2;
        bs2[47] = 15;
        bs2[48] = 13;
        bs2[49] = 8;
        bs2[50] = 10;
        bs2[51] = 1;
        bs2[52] = 3;
        bs2[53] = 15;
        bs2[54] = 4;
        bs2[55] = 2;
        bs2[56] = 11;
        bs2[57] = 6;
        bs2[58] = 7;
        bs2[59] = 12;
        bs2[61] = 5;
        bs2[62] = 14;
        bs2[63] = 9;
        bs[1] = bs2;

        byte[] bs3 = new byte[64];
        bs3[0] = 10;
        bs3[2] = 9;
        bs3[3] = 14;
        bs3[4] = 6;
        bs3[5] = 3;
        bs3[6] = 15;
        bs3[7] = 5;
        bs3[8] = 1;
        bs3[9] = 13;
        bs3[10] = 12;
        bs3[11] = 7;
        bs3[12] = 11;
        bs3[13] = 4;
        bs3[14] = 2;
        bs3[15] = 8;
        bs3[16] = 13;
        bs3[17] = 7;
        bs3[19] = 9;
        bs3[20] = 3;
        bs3[21] = 4;
        bs3[22] = 6;
        bs3[23] = 10;
        bs3[24] = 2;
        bs3[25] = 8;
        bs3[26] = 5;
        bs3[27] = 14;
        bs3[28] = 12;
        bs3[29] = 11;
        bs3[30] = 15;
        bs3[31] = 1;
        bs3[32] = 13;
        bs3[33] = 6;
        bs3[34] = 4;
        bs3[35] = 9;
        bs3[36] = 8;
        bs3[37] = 15;
        bs3[38] = 3;
        bs3[40] = 11;
        bs3[41] = 1;
        bs3[42] = 2;
        bs3[43] = 12;
        bs3[44] = 5;
        bs3[45] = 10;
        bs3[46] = 14;
        bs3[47] = 7;
        bs3[48] = 1;
        bs3[49] = 10;
        bs3[50] = 13;
        bs3[52] = 6;
        bs3[53] = 9;
        bs3[54] = 8;
        bs3[55] = 7;
        bs3[56] = 4;
        bs3[57] = 15;
        bs3[58] = 14;
        bs3[59] = 3;
        bs3[60] = 11;
        bs3[61] = 5;
        bs3[62] = 2;
        bs3[63] = 12;
        bs[2] = bs3;

        byte[] bs4 = new byte[64];
        bs4[0] = 7;
        bs4[1] = 13;
        bs4[2] = 14;
        bs4[3] = 3;
        bs4[5] = 6;
        bs4[6] = 9;
        bs4[7] = 10;
        bs4[8] = 1;
        bs4[9] = 2;
        bs4[10] = 8;
        bs4[11] = 5;
        bs4[12] = 11;
        bs4[13] = 12;
        bs4[14] = 4;
        bs4[15] = 15;
        bs4[16] = 13;
        bs4[17] = 8;
        bs4[18] = 11;
        bs4[19] = 5;
        bs4[20] = 6;
        bs4[21] = 15;
        bs4[23] = 3;
        bs4[24] = 4;
        bs4[25] = 7;
        bs4[26] = 2;
        bs4[27] = 12;
        bs4[28] = 1;
        bs4[29] = 10;
        bs4[30] = 14;
        bs4[31] = 9;
        bs4[32] = 10;
        bs4[33] = 6;
        bs4[34] = 9;
        bs4[36] = 12;
        bs4[37] = 11;
        bs4[38] = 7;
        bs4[39] = 13;
        bs4[40] = 15;
        bs4[41] = 1;
        bs4[42] = 3;
        bs4[43] = 14;
        bs4[44] = 5;
        bs4[45] = 2;
        bs4[46] = 8;
        bs4[47] = 4;
        bs4[48] = 3;
        bs4[49] = 15;
        bs4[51] = 6;
        bs4[52] = 10;
        bs4[53] = 1;
        bs4[54] = 13;
        bs4[55] = 8;
        bs4[56] = 9;
        bs4[57] = 4;
        bs4[58] = 5;
        bs4[59] = 11;
        bs4[60] = 12;
        bs4[61] = 7;
        bs4[62] = 2;
        bs4[63] = 14;
        bs[3] = bs4;

        byte[] bs5 = new byte[64];
        bs5[0] = 2;
        bs5[1] = 12;
        bs5[2] = 4;
        bs5[3] = 1;
        bs5[4] = 7;
        bs5[5] = 10;
        bs5[6] = 11;
        bs5[7] = 6;
        bs5[8] = 8;
        bs5[9] = 5;
        bs5[10] = 3;
        bs5[11] = 15;
        bs5[12] = 13;
        bs5[14] = 14;
        bs5[15] = 9;
        bs5[16] = 14;
        bs5[17] = 11;
        bs5[18] = 2;
        bs5[19] = 12;
        bs5[20] = 4;
        bs5[21] = 7;
        bs5[22] = 13;
        bs5[23] = 1;
        bs5[24] = 5;
        bs5[26] = 15;
        bs5[27] = 10;
        bs5[28] = 3;
        bs5[29] = 9;
        bs5[30] = 8;
        bs5[31] = 6;
        bs5[32] = 4;
        bs5[33] = 2;
        bs5[34] = 1;
        bs5[35] = 11;
        bs5[36] = 10;
        bs5[37] = 13;
        bs5[38] = 7;
        bs5[39] = 8;
        bs5[40] = 15;
        bs5[41] = 9;
        bs5[42] = 12;
        bs5[43] = 5;
        bs5[44] = 6;
        bs5[45] = 3;
        bs5[47] = 14;
        bs5[48] = 11;
        bs5[49] = 8;
        bs5[50] = 12;
        bs5[51] = 7;
        bs5[52] = 1;
        bs5[53] = 14;
        bs5[54] = 2;
        bs5[55] = 13;
        bs5[56] = 6;
        bs5[57] = 15;
        bs5[59] = 9;
        bs5[60] = 10;
        bs5[61] = 4;
        bs5[62] = 5;
        bs5[63] = 3;
        bs[4] = bs5;

        byte[] bs6 = new byte[64];
        bs6[0] = 12;
        bs6[1] = 1;
        bs6[2] = 10;
        bs6[3] = 15;
        bs6[4] = 9;
        bs6[5] = 2;
        bs6[6] = 6;
        bs6[7] = 8;
        bs6[9] = 13;
        bs6[10] = 3;
        bs6[11] = 4;
        bs6[12] = 14;
        bs6[13] = 7;
        bs6[14] = 5;
        bs6[15] = 11;
        bs6[16] = 10;
        bs6[17] = 15;
        bs6[18] = 4;
        bs6[19] = 2;
        bs6[20] = 7;
        bs6[21] = 12;
        bs6[22] = 9;
        bs6[23] = 5;
        bs6[24] = 6;
        bs6[25] = 1;
        bs6[26] = 13;
        bs6[27] = 14;
        bs6[29] = 11;
        bs6[30] = 3;
        bs6[31] = 8;
        bs6[32] = 9;
        bs6[33] = 14;
        bs6[34] = 15;
        bs6[35] = 5;
        bs6[36] = 2;
        bs6[37] = 8;
        bs6[38] = 12;
        bs6[39] = 3;
        bs6[40] = 7;
        bs6[42] = 4;
        bs6[43] = 10;
        bs6[44] = 1;
        bs6[45] = 13;
        bs6[46] = 11;
        bs6[47] = 6;
        bs6[48] = 4;
        bs6[49] = 3;
        bs6[50] = 2;
        bs6[51] = 12;
        bs6[52] = 9;
        bs6[53] = 5;
        bs6[54] = 15;
        bs6[55] = 10;
        bs6[56] = 11;
        bs6[57] = 14;
        bs6[58] = 1;
        bs6[59] = 7;
        bs6[60] = 6;
        bs6[62] = 8;
        bs6[63] = 13;
        bs[5] = bs6;

        byte[] bs7 = new byte[64];
        bs7[0] = 4;
        bs7[1] = 11;
        bs7[2] = 2;
        bs7[3] = 14;
        bs7[4] = 15;
        bs7[6] = 8;
        bs7[7] = 13;
        bs7[8] = 3;
        bs7[9] = 12;
        bs7[10] = 9;
        bs7[11] = 7;
        bs7[12] = 5;
        bs7[13] = 10;
        bs7[14] = 6;
        bs7[15] = 1;
        bs7[16] = 13;
        bs7[18] = 11;
        bs7[19] = 7;
        bs7[20] = 4;
        bs7[21] = 9;
        bs7[22] = 1;
        bs7[23] = 10;
        bs7[24] = 14;
        bs7[25] = 3;
        bs7[26] = 5;
        bs7[27] = 12;
        bs7[28] = 2;
        bs7[29] = 15;
        bs7[30] = 8;
        bs7[31] = 6;
        bs7[32] = 1;
        bs7[33] = 4;
        bs7[34] = 11;
        bs7[35] = 13;
        bs7[36] = 12;
        bs7[37] = 3;
        bs7[38] = 7;
        bs7[39] = 14;
        bs7[40] = 10;
        bs7[41] = 15;
        bs7[42] = 6;
        bs7[43] = 8;
        bs7[45] = 5;
        bs7[46] = 9;
        bs7[47] = 2;
        bs7[48] = 6;
        bs7[49] = 11;
        bs7[50] = 13;
        bs7[51] = 8;
        bs7[52] = 1;
        bs7[53] = 4;
        bs7[54] = 10;
        bs7[55] = 7;
        bs7[56] = 9;
        bs7[57] = 5;
        bs7[59] = 15;
        bs7[60] = 14;
        bs7[61] = 2;
        bs7[62] = 3;
        bs7[63] = 12;
        bs[6] = bs7;

        byte[] bs8 = new byte[64];
        bs8[0] = 13;
        bs8[1] = 2;
        bs8[2] = 8;
        bs8[3] = 4;
        bs8[4] = 6;
        bs8[5] = 15;
        bs8[6] = 11;
        bs8[7] = 1;
        bs8[8] = 10;
        bs8[9] = 9;
        bs8[10] = 3;
        bs8[11] = 14;
        bs8[12] = 5;
        bs8[14] = 12;
        bs8[15] = 7;
        bs8[16] = 1;
        bs8[17] = 15;
        bs8[18] = 13;
        bs8[19] = 8;
        bs8[20] = 10;
        bs8[21] = 3;
        bs8[22] = 7;
        bs8[23] = 4;
        bs8[24] = 12;
        bs8[25] = 5;
        bs8[26] = 6;
        bs8[27] = 11;
        bs8[29] = 14;
        bs8[30] = 9;
        bs8[31] = 2;
        bs8[32] = 7;
        bs8[33] = 11;
        bs8[34] = 4;
        bs8[35] = 1;
        bs8[36] = 9;
        bs8[37] = 12;
        bs8[38] = 14;
        bs8[39] = 2;
        bs8[41] = 6;
        bs8[42] = 10;
        bs8[43] = 13;
        bs8[44] = 15;
        bs8[45] = 3;
        bs8[46] = 5;
        bs8[47] = 8;
        bs8[48] = 2;
        bs8[49] = 1;
        bs8[50] = 14;
        bs8[51] = 7;
        bs8[52] = 4;
        bs8[53] = 10;
        bs8[54] = 8;
        bs8[55] = 13;
        bs8[56] = 15;
        bs8[57] = 12;
        bs8[58] = 9;
        bs8[60] = 3;
        bs8[61] = 5;
        bs8[62] = 6;
        bs8[63] = 11;

        bs[7] = bs8;

        byte[][] S = bs;

        // 1-based source positions in buffer2 for each of the 32 output bits.
        byte[] P = {16, 7, 20, 21, 29, 12, 28, 17,
                1, 15, 23, 26, 5, 18, 31, 10,
                2, 8, 24, 14, 32, 27, 3, 9,
                19, 13, 30, 6, 22, 11, 4, 25};
        // The packing loops below OR bits in, so these buffers must start at zero.
        for (count = 0; count < 6; count++) {
            buffer1[count] = 0;
        }
        for (count = 0; count < 4; count++) {
            buffer2[count] = 0;
            buffer3[count] = 0;
        }

        for (count = 0; count < 48; count++) {
            // Expanded bit 48 copies Rn position 1, closing the wrap that began with position 32
            // at the first bit.
            if ((Rn_local[(E[count] - 1) / 8] & (0x80 >> ((E[count] - 1) % 8))) != 0) {
                set = 128;
            } else {
                set = 0;
            }
            buffer1[count / 8] |= set >> (count % 8);
        }

        // The compound XOR keeps only the low 8 bits of each Kn value.
        for (count = 0; count < 6; count++) {
            buffer1[count] ^= Kn[count];
        }

        for (count = 0; count < 48; count++) {
            // Same 6-bit grouping as in TEXT_MULchange_Ln. Group 100001 gives index 32 + 16 + 0 =
            // 48, row 3 column 0, and for the first group that reads bs1[48], which is 15.
            if (count % 6 == 0) {
                set = 0;
            }
            if ((buffer1[count / 8] & (0x80 >> (count % 8))) != 0) {
                set |= 0x1;
            } else {
                set |= 0x0;
            }
            if ((count + 1) % 6 == 0) {
                // count/6 picks the table: count 47 ends group 7 and reads bs8, whose result
                // becomes the low nibble of buffer2[3].
                buffer2[count / 12] <<= 4;
                buffer2[count / 12] |= S[count / 6][(set & 0x20) + ((set & 0x01) << 4) + ((set & 0x1e) >> 1)];
            }
            set <<= 1;
        }

        // Scatters the S-box output through P into buffer3.
        for (count = 0; count < 32; count++) {
            if ((buffer2[(P[count] - 1) / 8] & (0x80 >> ((P[count] - 1) % 8))) != 0) {
                set = 128;
            } else {
                set = 0;
            }
            buffer3[count / 8] |= set >> (count % 8);
        }

        // After this swap Rn_local holds buffer3 XOR the old left half, which is the value this
        // method returns.
        for (count = 0; count < 4; count++) {
            set = Rn_local[count];

            Rn_local[count] = (byte) (buffer3[count] ^ Ln_local[count]);

            Ln_local[count] = (byte) set;
        }

        // The new left half computed in Ln_local stays local; TEXT_MULchange_Ln returns it.
        return Rn_local;
    }

    /**
     * Reverses TEXT_IPrank with the same bit-copy loop. IP[0] is 58, which moves input bit 58 to
     * position 1, and IP_1[57] is 1, which moves it back to position 58. As with IP, only
     * TEXT[0..7] are read and a new array is returned.
     */
    byte[] TEXT_IPinverse(byte[] TEXT) {
        byte[] buffer = new byte[8];
        int[] IP_1 = {40, 8, 48, 16, 56, 24, 64, 32,
                39, 7, 47, 15, 55, 23, 63, 31,
                38, 6, 46, 14, 54, 22, 62, 30,
                37, 5, 45, 13, 53, 21, 61, 29,
                36, 4, 44, 12, 52, 20, 60, 28,
                35, 3, 43, 11, 51, 19, 59, 27,
                34, 2, 42, 10, 50, 18, 58, 26,
                33, 1, 41, 9, 49, 17, 57, 25};
        int count;
        int set;
        for (count = 0; count < 64; count++) {
            if ((TEXT[(IP_1[count] - 1) / 8] & (0x80 >> ((IP_1[count] - 1) % 8))) != 0) {
                set = 128;
            } else {
                set = 0;
            }
            buffer[count / 8] |= set >> (count % 8);
        }

        return buffer;
    }

    /**
     * Turns the 8-byte key into 56 bits held in 7 ints, each 0..255, in two passes. The first pass
     * drops the lowest bit of every key byte and packs the remaining 7-bit groups end to end. The
     * second picks bits of that packed form in PC1's order into a fresh array.
     */
    int[] KEY_PC1(int[] CnDn, byte[] KEY) {
        int count;
        byte[] keybuf = new byte[8];
        byte[] buffer = new byte[7];
        // PC1 is written in 1-based positions of the full 64-bit key, and none of them is a
        // multiple of 8, so none names a dropped low bit.
        byte[] PC1 = {57, 49, 41, 33, 25, 17, 9, 1,
                58, 50, 42, 34, 26, 18, 10, 2,
                59, 51, 43, 35, 27, 19, 11, 3,
                60, 52, 44, 36, 63, 55, 47, 39,
                31, 23, 15, 7, 62, 54, 46, 38,
                30, 22, 14, 6, 61, 53, 45, 37,
                29, 21, 13, 5, 28, 20, 12, 4};
        int count2;
        int[] CnDn_local = new int[7];
        // KEY must have at least 8 bytes. Only KEY[0..7] are used, and KEY itself is not changed
        // because the work happens on keybuf.
        for (count = 0; count < 8; count++) {
            keybuf[count] = KEY[count];
        }

        // set masks the top count+1 bits of the next byte: 0x80, then 0xC0, 0xE0 and so on up to
        // 0xFE, since each step shifts right and refills the top bit.
        int set = 128;
        for (count = 0; count < 7; count++) {
            count2 = count + 1;
            keybuf[count] = (byte) ((keybuf[count] & 0xFE));
            // buffer[count] takes the 7-count data bits left in keybuf[count], after the count
            // bits already used by buffer[count-1], shifted to the top. The top count+1 bits of
            // the next byte follow. The cleared low bit lands exactly where those next bits are
            // ORed in. Count 0 gives byte 0's seven data bits plus the top bit of byte 1. Count 6
            // gives byte 6's last data bit plus byte 7's seven data bits.
            buffer[count] = (byte) (keybuf[count] << count | (keybuf[count2] & set) >> 7 - count);
            set = set >> 1 | 0x80;
        }

        for (count = 0; count < 56; count++) {
            // Converts each 1-based 64-bit position to a 0-based position in the packed 56 bits by
            // removing the p/8 dropped bits before it. For example, 57 becomes 57 - 7 - 1 = 49,
            // read from buffer[6] under mask 0x40. PC1 is a local array, so rewriting it in place
            // affects only this call.
            PC1[count] = (byte) (PC1[count] - PC1[count] / 8 - 1);
            if ((buffer[PC1[count] / 8] & (0x80 >> (PC1[count] % 8))) != 0) {
                set = 128;
            } else {
                set = 0;
            }
            // Each bit is ORed into ints that start at zero, so every element stays within 0..255.
            // The first 28 bits and the last 28 form the two halves that KEY_LS rotates
            // separately.
            CnDn_local[count / 8] |= set >> (count % 8);
        }

        return CnDn_local;
    }

    /**
     * Rotates each 28-bit half of the packed key left by one place, returning a new array and
     * leaving CnDn unchanged. It shifts all 56 bits left as one run, then repairs the two places
     * where a bit crossed into the other half or fell off the end. If only bit 1 is set (CnDn[0]
     * is 0x80), the result has only bit 28 set, which is 0x10 in byte 3.
     */
    int[] KEY_LS(int[] CnDn) {
        int count;
        int[] CnDn_local = new int[7];
        System.arraycopy(CnDn, 0, CnDn_local, 0, 7);
        // Saves the first bit of the left half, which the shift below pushes out of byte 0; it is
        // put back at the end of that half.
        int set = CnDn_local[0] & 0x80;
        for (count = 0; count < 6; count++) {
            // Each byte takes its own bits moved up one place and the top bit of the following
            // byte in its low place, so bits travel across byte borders through the whole run.
            CnDn_local[count] = (byte) ((CnDn_local[count] << 1) | ((CnDn_local[count + 1] & 0x80) >> 7));
            CnDn_local[count] = CnDn_local[count] >= 0 ? CnDn_local[count] : CnDn_local[count] + 256;//这句很重要，JAVA中byte有符号
        }

        // The last byte has no byte after it. Its low bit is filled below from the right half's
        // old first bit.
        byte CnDn6 = (byte) CnDn_local[6];
        CnDn6 = (byte) (CnDn6 << 1);
        CnDn_local[6] = CnDn6 >= 0 ? CnDn6 : CnDn6 + 256;//这句很重要，JAVA中byte有符号
        // This runs after the 7-byte shift. The 0x10 bit of byte 3 now holds what was position 29,
        // the first bit of the right 28-bit half. That bit wraps around to position 56. It has to
        // be read here, before the next statement on byte 3 overwrites the same bit.
        if ((CnDn_local[3] & 0x10) != 0) {
            CnDn_local[6] |= 0x01;
        }

        // Writes the saved first bit into position 28, the end of the left half. set is 0x80 or 0,
        // so set >> 3 is 0x10 or 0. Masking with 0xEF first clears the bit the shift carried over
        // from the right half.
        CnDn_local[3] = (byte) ((CnDn_local[3] & 0xEF) | (set >> 3));

        CnDn_local[3] = CnDn_local[3] >= 0 ? CnDn_local[3] : CnDn_local[3] + 256;//这句很重要，JAVA中byte有符号

        return CnDn_local;
    }

    /**
     * Chooses 48 of the 56 packed bits, in PC2's 1-based order, as one round key in 6 ints, each
     * 0..255. The first 24 entries all lie within 1..28 and the last 24 within 29..56, so each
     * half of the round key comes from one half of CnDn. SKEYn supplies only the result's length,
     * which must be at least 6.
     */
    int[] KEY_PC2(int[] CnDn, int[] SKEYn) {
        int count;
        int[] PC2 = {14, 17, 11, 24, 1, 5,
                3, 28, 15, 6, 21, 10,
                23, 19, 12, 4, 26, 8,
                16, 7, 27, 20, 13, 2,
                41, 52, 31, 37, 47, 55,
                30, 40, 51, 45, 33, 48,
                44, 49, 39, 56, 34, 53,
                46, 42, 50, 36, 29, 32};
        int set;
        int[] SKEYn_local = new int[SKEYn.length];
        for (count = 0; count < 48; count++) {
            if ((CnDn[(PC2[count] - 1) / 8] & (0x80 >> ((PC2[count] - 1) % 8))) != 0) {
                set = 128;
            } else {
                set = 0;
            }
            SKEYn_local[count / 8] |= set >> (count % 8);
        }


        return SKEYn_local;
    }

    /**
     * Produces the sixteen round keys in order. The packed key is rotated before each selection:
     * once for rounds 1, 2, 9 and 16, and twice otherwise, as LS lists. The rotations add up to
     * 28, so after round 16 both halves are back where KEY_PC1 left them. SKEY rows only set the
     * length of each round key, and the returned array is new.
     */
    int[][] SubKey(int[][] SKEY, byte[] KEY) {
        int count;
        int[] CnDn = new int[7];
        byte[] LS = {1, 1, 2, 2, 2, 2, 2, 2, 1, 2, 2, 2, 2, 2, 2, 1};
        byte[] LS1 = {28, 27, 26, 26, 26, 26, 26, 26, 27, 26, 26, 26, 26, 26, 26, 27};
        int[][] SKEYLocal = new int[16][6];

        // KEY_PC1 throws if KEY is shorter than 8 bytes, before any round key is made.
        CnDn = KEY_PC1(CnDn, KEY);

        // Each round rotates the previous round's CnDn, so round count's key depends on every
        // rotation before it and this loop must run in order.
        for (count = 0; count < 16; count++) {
            CnDn = KEY_LS(CnDn);
            if (LS[count] == 2) {
                CnDn = KEY_LS(CnDn);
            }
            SKEYLocal[count] = KEY_PC2(CnDn, SKEY[count]);
        }


        return SKEYLocal;
    }

    /**
     * Encrypts the first 8 bytes of TEXT under the first 8 bytes of KEY and returns a new 8-byte
     * block; TEXT and KEY are not modified. The round keys are always applied from SKEY[0] to
     * SKEY[15].
     */
    byte[] DES(byte[] TEXT, byte[] KEY) {
        byte[] temp;
        byte[] Ln = new byte[4];
        byte[] Rn = new byte[4];
        int[][] SKEY = new int[16][6];
        SKEY = SubKey(SKEY, KEY);

        // txt is the permuted block: its first four bytes become the left half and its last four
        // the right half.
        byte[] txt = TEXT_IPrank(TEXT);

        Ln[0] = txt[0];

        Rn[0] = txt[4];

        Ln[1] = txt[1];

        Rn[1] = txt[5];

        Ln[2] = txt[2];

        Rn[2] = txt[6];


        Ln[3] = txt[3];

        Rn[3] = txt[7];

        // The new right half needs the left half from before the round, and temp keeps that array
        // because Ln is replaced first. Both calls receive the same Rn and the same round key, so
        // together they return the two halves of one round.
        for (int count = 0; count < 16; count++) {

            temp = Ln;

            Ln = TEXT_MULchange_Ln(Ln, Rn, SKEY[count]);

            Rn = TEXT_MULchange_Rn(temp, Rn, SKEY[count]);
        }

        // The halves go back in swapped order, right half first, which undoes the swap made by the
        // last round. txt is reused because its earlier content is no longer needed.
        txt[0] = Rn[0];

        txt[4] = Ln[0];

        txt[1] = Rn[1];

        txt[5] = Ln[1];


        txt[2] = Rn[2];

        txt[6] = Ln[2];

        txt[3] = Rn[3];

        txt[7] = Ln[3];

        // The inverse permutation returns the output block in a new array.
        return TEXT_IPinverse(txt);
    }

    /**
     * Runs DES on the bytes of "abcdefgh" under the bytes of "01234567" and prints the result
     * through StringTool.toHexTable. It then runs DES on that output with the same key and prints
     * that result too.
     */
    public static void main(String args[]) {

        Des3 des = new Des3();

        // getBytes uses the platform default charset; DES reads only the first 8 bytes of each
        // array it gets.
        byte[] enc = des.DES("abcdefgh".getBytes(), "01234567".getBytes());

        System.out.println(StringTool.toHexTable(enc));

        // The round keys are rebuilt from the same key bytes, so this call applies the same
        // sixteen keys in the same order as the first.
        enc = des.DES(enc, "01234567".getBytes());

        System.out.println(StringTool.toHexTable(enc));
    }
}
