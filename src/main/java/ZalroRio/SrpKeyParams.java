/*
 * Builds a key-exchange parameter set by reading four byte blobs in order and storing each as a
 * non-negative BigInteger; any failure while reading is reported as error 280.
 */
package ZalroRio;

import java.math.BigInteger;

class SrpKeyParams extends BaseKeyExchange {
    public SrpKeyParams(BlobReader reader, String comment) {
        try {
            // The signum of 1 makes each value non-negative even when its top bit is set.
            this.firstValue = new BigInteger(1, reader.readBytes());
            this.secondValue = new BigInteger(1, reader.readBytes());
            this.thirdValue = new BigInteger(1, reader.readBytes());
            this.fourthValue = new BigInteger(1, reader.readBytes());
        } catch (Exception e) {
            // Any exception from the four reads, including running out of data, is reported as
            // this one error. The comment is then set only after all four reads succeed.
            throw new ErrorCodeException(280, "Error decoding key: password was incorrect.");
        }

        this.setComment(comment);
    }
}
