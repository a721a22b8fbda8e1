package de.brilaro.cewesofort.sendevorgang;

import com.github.druk.rxdnssd.BonjourService;

import java.util.ArrayList;

/**
 * Interface für die Kommunikation zwischen Hintergrundklassen und dem UI
 */

interface ClassCommuniFindServiceSendenAnFoto {

  /**
   * Called once the discovery stream completes, with the services collected so far.
   */
  abstract void dfmFound(ArrayList<BonjourService> foundServices);

  abstract void status(int status);

  abstract void showErrorAlert();

  abstract void showSuccessAlert();

  abstract void nextAnimation();

  abstract void setFirstImage();
}
