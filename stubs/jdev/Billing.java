package jdev;

/**
 * STAND-IN for the SMS billing service that AppContext.charge asks after the player confirms a
 * purchase. No billing service can be reached here: this stand-in sends nothing and always answers
 * unpaid. Nothing in the program, no key, setting or start makes it answer paid.
 */
class Billing {

    static Billing service = new Billing();

    /** Asks for payment of offer id with its SMS code, count times; true when paid. */
    boolean pay(int id, String code, int count) {
        return false;
    }
}
