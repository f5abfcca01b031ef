/*
 * Shows a block whose subtitle is the connected Wi-Fi network name, or a "no Wi-Fi network"
 * message, and which is enabled only while reachability reports a Wi-Fi connection. Clicking it
 * reads the DHCP data from WifiManager and opens a dialog listing network name, IP, netmask and
 * gateway. The dialog instance is kept in a field and found again by its fragment tag, so a dialog
 * restored after the activity is recreated is reused rather than duplicated.
 */
package torlelor.viawebmobile.gui.addalarme;

import android.content.Context;
import android.net.DhcpInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.view.View;

import java.net.InetAddress;
import java.net.InterfaceAddress;
import java.net.NetworkInterface;
import java.util.List;

import torlelor.viawebmobile.R;
import torlelor.viawebmobile.gui.BaseActivity;
import torlelor.viawebmobile.gui.bloco.IconeNomeBloco;
import torlelor.viawebmobile.gui.util.AlertaDialog;
import torlelor.viawebmobile.util.IpUtil;

class InfoWifiBloco extends IconeNomeBloco {
    static final String ID = "InfoWifiBloco";
    private AlertaDialog alertaDialog;

    InfoWifiBloco(BaseActivity activity) {
        super(activity, 210, activity.getString(R.string.Informacoes_da_rede_Wifi));
        icone = R.drawable.ic_bloco_infowifi;

        // Runs once here so that enabled and ajuda1 hold values before the block is first drawn;
        // the dialog lookup uses the same tag passed to show in onClick.
        refreshBloco();
        alertaDialog = (AlertaDialog) activity.getSupportFragmentManager().findFragmentByTag("InfoWifiBloco.infoAlerta");
    }

    @Override
    public boolean refreshBloco() {
        // Obtendo referencia ao activity ou cancelando caso tenha fechado
        BaseActivity activity = weakActivity.get();
        if (activity == null) {
            return false;
        }

        // Atualizando ajuda
        boolean mudou = false;
        // The old enabled value is compared before it is overwritten, so a switch in either
        // direction reports a change.
        mudou = (enabled != activity.reachability.temConexaoWifi()) || mudou;
        enabled = activity.reachability.temConexaoWifi();
        String nroRede;
        if (enabled) {
            nroRede = getWifiSSID((WifiManager) activity.getApplicationContext().getSystemService(Context.WIFI_SERVICE));
        } else {
            nroRede = activity.getString(R.string.Nenhuma_rede_wifi_conectada);
        }
        // This comparison also handles null on either side; the field changes only when the text
        // really differs, and returning true tells the caller to redraw.
        if ((nroRede == null && ajuda1 != null) || (nroRede != null && !nroRede.equals(ajuda1))) {
            ajuda1 = nroRede;
            mudou = true;
        }

        return mudou;
    }

    /**
     * Returns null when the manager has no connection info.
     */
    private String getWifiSSID(WifiManager wifiManager) {
        String nroRede = null;
        WifiInfo wifiInfo = wifiManager.getConnectionInfo();
        if (wifiInfo != null) {
            nroRede = wifiInfo.getSSID();
        }
        return nroRede;
    }

    @Override
    public void onClick(View v) {
        // Obtendo referencia ao activity ou cancelando caso tenha fechado
        BaseActivity activity = weakActivity.get();
        if (activity == null) {
            return;
        }

        // Obtendo nome da rede, ip e mascara
        activity.log.write("Bloco de InfoWifi clicado, abrindo dialog de informacoes");
        WifiManager wifiManager = (WifiManager) activity.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        DhcpInfo dhcpInfo = null;
        if (wifiManager != null) {
            dhcpInfo = wifiManager.getDhcpInfo();
        }

        String nroRede = null;
        if (wifiManager != null) {
            nroRede = getWifiSSID(wifiManager);
        }
        String ip = null;
        // A zero field in DhcpInfo is treated as unavailable, so that line is left out of the
        // dialog.
        if (dhcpInfo != null && dhcpInfo.ipAddress != 0) {
            ip = IpUtil.intToIPv4String(dhcpInfo.ipAddress);
        }
        String mask = null;
        if (dhcpInfo != null && dhcpInfo.netmask != 0) {
            mask = IpUtil.intToIPv4String(dhcpInfo.netmask);
        }
        // When DHCP gives no netmask, the mask is derived from the prefix length of the interface
        // that owns this IP. DhcpInfo keeps the first octet in the low byte, so byteAddress takes
        // the bytes from low to high.
        if (mask == null && dhcpInfo != null && dhcpInfo.ipAddress != 0) {
            try {
                byte[] byteAddress= new byte[]{
                        (byte)(dhcpInfo.ipAddress & 0xFF),
                        (byte)(dhcpInfo.ipAddress >> 8 & 0xFF),
                        (byte)(dhcpInfo.ipAddress >> 16 & 0xFF),
                        (byte)(dhcpInfo.ipAddress >> 24 & 0xFF)};

                List<InterfaceAddress> addrs = NetworkInterface.getByInetAddress(InetAddress.getByAddress(byteAddress)).getInterfaceAddresses();

                for (InterfaceAddress ifcAddress : addrs) {
                    if (!IpUtil.isIPv4(ifcAddress.getAddress())) {
                        continue;
                    }
                    // Mascara montada com o primeiro octeto no byte menos significativo
                    short maskLength = ifcAddress.getNetworkPrefixLength();
                    // Only the byte holding the mask boundary is built by shifting; the bytes
                    // before it are filled with 0xFF. Example: prefix 20 takes the second branch,
                    // ((0xFF0000 << 4) & 0xFF0000) | 0xFFFF = 0xF0FFFF, which read low byte first
                    // is 255.255.240.0. Only the first IPv4 address is used because of the break.
                    int shift;
                    if (maskLength > 24) {
                        shift = ((0xFF000000 << (32 - maskLength)) & 0xFF000000) | 0xFFFFFF;
                    } else if (maskLength > 16) {
                        shift = ((0xFF0000 << (24 - maskLength)) & 0xFF0000) | 0xFFFF;
                    } else if (maskLength > 8) {
                        shift = ((0xFF00 << (16 - maskLength)) & 0xFF00) | 0xFF;
                    } else {
                        shift = (0xFF << (8 - maskLength)) & 0xFF;
                    }
                    mask = IpUtil.intToIPv4String(shift);
                    break;
                }
            } catch (Exception ex) {
                // If no interface matches, getByInetAddress returns null and the call throws; the
                // exception is only logged, and the mask stays null and is omitted.
                activity.log.write("Erro: Nao conseguiu a mascara de rede. %s", ex.getMessage());
            }
        }


        String gateWay = null;
        if (dhcpInfo != null && dhcpInfo.gateway != 0) {
            gateWay = IpUtil.intToIPv4String(dhcpInfo.gateway);
        }

        // Compondo mensagem com as informacoes
        String msg = null;
        // Each field that is present adds one line, in a fixed order: network, IP, mask, gateway.
        if (nroRede != null) {
            if (msg != null) {
                msg += "\n" + activity.getString(R.string.Rede_Wifi_X, nroRede);
            } else {
                msg = activity.getString(R.string.Rede_Wifi_X, nroRede);
            }
        }
        if (ip != null) {
            if (msg != null) {
                msg += "\n" + activity.getString(R.string.Endereco_IP_X, ip);
            } else {
                msg = activity.getString(R.string.Endereco_IP_X, ip);
            }
        }
        if (mask != null) {
            if (msg != null) {
                msg += "\n" + activity.getString(R.string.Mascara_de_rede_X, mask);
            } else {
                msg = activity.getString(R.string.Mascara_de_rede_X, mask);
            }
        }
        if (gateWay != null) {
            if (msg != null) {
                msg += "\n" + activity.getString(R.string.Gateway_padrao_X, gateWay);
            } else {
                msg = activity.getString(R.string.Gateway_padrao_X, gateWay);
            }
        }

        // Nao obteve nada
        if (msg == null) {
            // If no field was obtained, no dialog is shown.
            activity.log.write("ERRO: Nenhuma informacao de wifi foi obtida, cancelando dialog");
            return;
        }

        if (alertaDialog == null) {
            alertaDialog = new AlertaDialog();
            // The OK button is set only when the dialog is created; a reused dialog keeps it, and
            // only its message is replaced on each click.
            alertaDialog.setBotaoOK(R.string.OK);
        }

        // Exibindo resultado
        alertaDialog.setMensagem(msg)
                .show(activity.getSupportFragmentManager(), "InfoWifiBloco.infoAlerta");
    }

    @Override
    protected String getID() {
        return ID;
    }
}
