/*
 * Names the two JCA signature algorithms that AssinadorString can request, each mapped to its
 * Signature algorithm name.
 */
package br.com.zenmeren.me.util;

public enum AlgorithmMethod {
    SHA1_WITH_RSA("SHA1withRSA"),
    SHA256_WITH_RSA("SHA256withRSA");

    private String algorithm;

    AlgorithmMethod(String algorithm) {
        this.algorithm = algorithm;
    }

    public String getAlgorithm() {
        return algorithm;
    }
}
