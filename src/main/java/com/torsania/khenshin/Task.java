/*
 * Holds what is known about one payment task: amount and currency, the worker type and automaton
 * that run it, return and cancel URLs, display colors and images, and the raw notify parameter
 * strings. As a Context wrapper, a task can be passed wherever a Context is needed while still
 * carrying the Khenshin instance. Fields are assigned directly from outside rather than through
 * the constructor.
 */
package com.torsania.khenshin;

import android.content.Context;

import com.torsania.khenshin.automaton.Automaton;
import com.torsania.khenshin.automaton.Parameters;
import com.torsania.khenshin.domain.Currency;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.Map;

public class Task extends KhenshinContextWrapper {

    public Currency currency;
    public BigDecimal amount;
    public String kikaiju;

    public String externalId;

    public String name;

    public Parameters parameters;
    public WorkerType workerType;
    public Automaton automaton;

    public String cancelUrl;
    public String returnUrl;

    public String paymentExternalId;

    public String subject;

    public String certificateFingerprint;

    public String technologyInsideURL;

    public String primaryColor;
    /**
     * This field, the notify strings and developerPayment are package-private, so only this
     * package reads or sets them.
     */
    String secondaryColor;
    public String receiverImage;
    public String imageUrl;
    public String receiverName;

    public String lastMeaninfulAction;

    public String contract;

    String notifyPreAuthorizationParams;
    String notifyOperationCompleteParams;
    String notifyOperationFailureParams;
    String notifyOperationCancelParams;
    String notifyOperationDelayedParams;

    public Map<String, String> persistantValues = new HashMap<>();

    boolean developerPayment;

    public Task(Khenshin khenshin, Context base) {
        super(khenshin, base);
    }


    /**
     * The automaton is made after the task because Automaton.getEmpty receives the task itself;
     * every other field keeps its default, with persistantValues an empty map.
     */
    public static Task getEmpty(Khenshin khenshin, Context base) {
        Task task = new Task(khenshin, base);
        task.automaton = Automaton.getEmpty(khenshin, base, task);
        return task;
    }

}
