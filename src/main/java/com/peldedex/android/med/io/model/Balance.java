package com.peldedex.android.med.io.model;

import java.util.List;

/**
 * The balance endpoint's answer: the accounts of a subscription and when payment is due.
 */
public class Balance {
    public String due;
    public Response response;

    public static class Response {
        public List<Account> accounts;

        public static class Account {
            public double balance;
        }
    }
}
