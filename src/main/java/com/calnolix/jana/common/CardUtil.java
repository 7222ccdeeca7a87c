package com.calnolix.jana.common;

import java.util.ArrayList;
import java.util.List;

import javax.smartcardio.Card;
import javax.smartcardio.CardException;
import javax.smartcardio.CardTerminal;
import javax.smartcardio.CardTerminals;
import javax.smartcardio.TerminalFactory;
import javax.xml.bind.DatatypeConverter;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Class CardUtil.
 *
 * Contains utility functions for working with smart cards.
 *
 */

public class CardUtil {

    static final Logger logger = LoggerFactory.getLogger(CardUtil.class);

    private static List<CardTerminal> terminalList;
    private static CardTerminal terminalCard;

    public static final String OS = OSUtil.getOS();
    private static Card card;

    private CardUtil(){
        throw new IllegalStateException("CardUtil class");
    }

    /**
     * Method uses TerminalFactory from javax.smartcardio class.
     *
     * Checks for plugged smart card readers and gets terminal list.
     *
     * @return List of CardTerminal terminalList with plugged smart card readers
     * @throws CardException CardException required in software flow
     */
    public static List<CardTerminal> getTerminalList() throws CardException {
        TerminalFactory factory = TerminalFactory.getDefault();
        try {
        	if (OS.equals("mac")) {
                terminalList = factory.terminals().list(CardTerminals.State.ALL);
        	} else {
                terminalList = factory.terminals().list(CardTerminals.State.CARD_PRESENT);
        	}
        } catch (CardException e) {
        	logger.debug("Get terminal list card exception errror {}", e);
        	terminalList = new ArrayList<>();
        }
        return terminalList;
    }

    /**
     * Method returns number of plugged smart cards by its terminal list size.
     *
     * @return int cardsPlugged integer value for number of plugged smart cards
     */
    public static int getCardsPlugged(){
        int cardsPlugged = 0;
        try {
            getTerminalList();
            cardsPlugged = terminalList.size();
        } catch (CardException e) {
            logger.debug("Get cards plugged errror {}",e);
        }
        logger.debug("Operating system {}", OS );
        logger.debug("Number of plugged cards {}", cardsPlugged );
        return cardsPlugged;
    }

    /**
     * Set static terminalCard properties
     *
     * @param terminalIndex selected card index from the list of plugged smartcards
     */
    public static void setTerminalCard(int terminalIndex){
        try {
            terminalCard = getTerminalList().get(terminalIndex);
        } catch (CardException e) {
            logger.debug("Terminal card not set error {}",e);
        }
    }


    /**
     * Check if this card is connected
     *
     * @return true if card is present in chosen terminal
     */
    public static boolean checkSmartCard(){

		if (OS.equals("mac")) {
			return true;
		} else {
			try {
				return terminalCard.isCardPresent();
			} catch (CardException e) {
				logger.debug("Card not present {} ",e);
				return false;
			}
		}
	}

    /**
     * Get connection to smart card
     */
    public static void connectToSmartCard(){
        try {
            card = terminalCard.connect("*");
        } catch (CardException e) {
            logger.debug("SmartCard connect error {}",e);
            card = null;
        }
    }


    /**
     * Disconnects smart card
     */
    public static void disconnectSmartCard() {
        if (card != null) {
            try {
                card.disconnect(false);
            } catch (CardException e) {
                logger.debug("SmartCard disconnect error {}",e);
            }
        }
    }

    /**
     * Get smart card atr
     *
     * @return return card atr
     */
    public static String getATR() {
        String atrString = DatatypeConverter.printHexBinary(card.getATR().getBytes());
        logger.debug("Card ATR {}", atrString);
        return atrString;
    }


    /**
     * Get smart card terminal name
     *
     * @return return card terminal name
     */
    public static String getTerminalCardName() {
    	String name = terminalCard.getName().trim();
        logger.debug("Terminal Card Name {}", name);
        return name;
    }

    /**
     * Reset card object
     */
    public static void resetCard(){
        card = null;
    }
}
