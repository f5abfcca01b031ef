/*
 * Holds an installation's miscellaneous settings: name, arming password, partition masks, display
 * flags, user and zone counts, the permission value and the panic parameters. Each public setter
 * stores a value and calls setAlterado(true) only when the value actually differs. loadJSON fills
 * the fields directly and does not mark a change. reloadJSON goes through the setters, so only
 * real differences mark the object altered. gerarJSON writes the same keys on top of the base
 * class object, and posicaoUsuario travels under the key "panicoUsuario".
 */
package torlelor.viawebmobile.config;

import torlelor.viawebmobile.debug.Log;
import torlelor.viawebmobile.util.JsonObject;

public class DiversosData extends BaseData
{
    private String nome;                // nome gravado no painel
    private String senhaArme;
    private Integer particoesSel;       // partições disponíveis para visualização/controle
    private Integer particoesArmar;     // partições disponíveis para armar
    private Integer particoesDesarmar;  // partições disponíveis para desarmar

    /**
     * Bit mask read by the getMostrar methods: 0x0001 arm, 0x0002 disarm, 0x0004 zones, 0x0008
     * diagnostics. A null mask means every option is shown.
     */
    private Integer mostrarFlags;       // ver funções getMostrarXX

    private Integer qtdeUsuarios;       // nº de usuários no painel
    private Integer qtdeZonas;          // nº de zonas no painel
    private Integer permissoes;         // permissões do usuário
    private String panicoEvento;        // evento usado no envio do pânico
    private Integer posicaoUsuario;     // posição do usuário enviado no pânico
    private Integer panicoParticoes;    // partições controladas pelo pânico

    public String getNome() {
        return nome;
    }

    /**
     * The comparison handles null on both sides. Null to "A" marks a change, "A" to "A" does not,
     * and "A" to null does because "A".equals(null) is false. Every other setter here follows the
     * same pattern.
     */
    public void setNome(String value)
    {
        if ( (nome == null && value != null) ||
             (nome != null && !nome.equals(value)) )
        {
            nome = value;
            super.setAlterado(true);
        }
    }


    public String getSenhaArme() {
        return senhaArme;
    }

    public void setSenhaArme(String value)
    {
        if ( (senhaArme == null && value != null) ||
             (senhaArme != null && !senhaArme.equals(value)) )
        {
            senhaArme = value;
            super.setAlterado(true);
        }
    }


    public Integer getParticoesSel() {
        return particoesSel;
    }

    public void setParticoesSel(Integer value)
    {
        if ( (particoesSel == null && value != null) ||
             (particoesSel != null && !particoesSel.equals(value)) )
        {
            particoesSel = value;
            super.setAlterado(true);
        }
    }


    public Integer getParticoesArmar() {
        return particoesArmar;
    }

    public void setParticoesArmar(Integer value)
    {
        if ( (particoesArmar == null && value != null) ||
             (particoesArmar != null && !particoesArmar.equals(value)) )
        {
            particoesArmar = value;
            super.setAlterado(true);
        }
    }


    public Integer getParticoesDesarmar() {
        return particoesDesarmar;
    }

    public void setParticoesDesarmar(Integer value)
    {
        if ( (particoesDesarmar == null && value != null) ||
             (particoesDesarmar != null && !particoesDesarmar.equals(value)) )
        {
            particoesDesarmar = value;
            super.setAlterado(true);
        }
    }


    /**
     * Returns true while the mask is null, so each getMostrar method reports shown until some mask
     * has been stored.
     */
    public boolean getMostrarArmar() {
        return mostrarFlags == null || (mostrarFlags & 0x0001) != 0;
    }

    public void setMostrarArmar(boolean value)
    {
        // A null mask starts from 0xFF so that clearing one bit keeps the others visible. For
        // example, setMostrarArmar(false) on a null mask stores 0xFE, and disarm, zones and
        // diagnostics still read true.
        int auxValue = (mostrarFlags != null ? mostrarFlags : 0xFF);
        auxValue = (value ? (auxValue | 0x0001) : (auxValue & (~0x0001)));
        setMostrarFlags(auxValue);
    }

    public boolean getMostrarDesarmar() {
        return mostrarFlags == null || (mostrarFlags & 0x0002) != 0;
    }

    public void setMostrarDesarmar(boolean value)
    {
        int auxValue = (mostrarFlags != null ? mostrarFlags : 0xFF);
        auxValue = (value ? (auxValue | 0x0002) : (auxValue & (~0x0002)));
        setMostrarFlags(auxValue);
    }

    public boolean getMostrarZonas() {
        return mostrarFlags == null || (mostrarFlags & 0x0004) != 0;
    }

    public void setMostrarZonas(boolean value)
    {
        int auxValue = (mostrarFlags != null ? mostrarFlags : 0xFF);
        auxValue = (value ? (auxValue | 0x0004) : (auxValue & (~0x0004)));
        setMostrarFlags(auxValue);
    }

    public boolean getMostrarDiagnostico() {
        return mostrarFlags == null || (mostrarFlags & 0x0008) != 0;
    }

    public void setMostrarDiagnostico(boolean value)
    {
        int auxValue = (mostrarFlags != null ? mostrarFlags : 0xFF);
        auxValue = (value ? (auxValue | 0x0008) : (auxValue & (~0x0008)));
        setMostrarFlags(auxValue);
    }

    /**
     * Private, so only the getMostrar setters and reloadJSON write the mask, and each write goes
     * through the same change check.
     */
    private void setMostrarFlags(Integer value)
    {
        if ( (mostrarFlags == null && value != null) ||
             (mostrarFlags != null && !mostrarFlags.equals(value)) )
        {
            mostrarFlags = value;
            super.setAlterado(true);
        }
    }


    public Integer getQtdeUsuarios() {
        return qtdeUsuarios;
    }

    public void setQtdeUsuarios(Integer value)
    {
        if ( (qtdeUsuarios == null && value != null) ||
             (qtdeUsuarios != null && !qtdeUsuarios.equals(value)) )
        {
            qtdeUsuarios = value;
            super.setAlterado(true);
        }
    }


    public Integer getQtdeZonas() {
        return qtdeZonas;
    }

    public void setQtdeZonas(Integer value)
    {
        if ( (qtdeZonas == null && value != null) ||
             (qtdeZonas != null && !qtdeZonas.equals(value)) )
        {
            qtdeZonas = value;
            super.setAlterado(true);
        }
    }


    public Integer getPermissoes() {
        return permissoes;
    }

    /**
     * Raw integer form, used by reloadJSON with the value read from JSON. Outside code must use
     * the TipoPermissao overload.
     */
    private void setPermissoes(Integer value)
    {
        if ( (permissoes == null && value != null) ||
             (permissoes != null && !permissoes.equals(value)) )
        {
            permissoes = value;
            super.setAlterado(true);
        }
    }

    /**
     * Stores the enum's numeric value, and a null argument clears the permission.
     */
    public void setPermissoes(TipoPermissao newPerm) {
        setPermissoes( newPerm != null ? Integer.valueOf(newPerm.getValue()) : null );
    }


    public String getPanicoEvento() {
        return panicoEvento;
    }

    public void setPanicoEvento(String value)
    {
        if ( (panicoEvento == null && value != null) ||
             (panicoEvento != null && !panicoEvento.equals(value)) )
        {
            panicoEvento = value;
            super.setAlterado(true);
        }
    }


    public Integer getPosicaoUsuario() {
        return posicaoUsuario;
    }

    /**
     * Reads the same field as getPosicaoUsuario, under the name of the JSON key that holds it.
     */
    public Integer getPanicoUsuario() {
        return posicaoUsuario;
    }

    public void setPosicaoUsuario(Integer value)
    {
        if ( (posicaoUsuario == null && value != null) ||
             (posicaoUsuario != null && !posicaoUsuario.equals(value)) )
        {
            posicaoUsuario = value;
            // Only this setter applies the rule. A 0 is stored as null, yet the object is still
            // marked altered. loadJSON assigns the field directly, so the rule does not run there.
            if(posicaoUsuario != null && posicaoUsuario == 0)   // zero é considerado como nulo
                posicaoUsuario = null;
            super.setAlterado(true);
        }
    }


    public Integer getPanicoParticoes() {
        return panicoParticoes;
    }

    public void setPanicoParticoes(Integer value)
    {
        if ( (panicoParticoes == null && value != null) ||
             (panicoParticoes != null && !panicoParticoes.equals(value)) )
        {
            panicoParticoes = value;
            super.setAlterado(true);
        }
    }


    //------------------------------- LOAD JSON --------------------------------
    DiversosData(SyncPendente SincPendente)
    {
        super(SincPendente);
    }

    /**
     * Assigns the fields without the setters, so a fresh load leaves the changed flag to the base
     * class. The password is read with getStringAES, the counterpart of putStringAES in gerarJSON.
     */
    @Override
    void loadJSON(JsonObject jsonPai, InstalacaoData pai, Log log)
    {
        nome = jsonPai.getString("nome");
        senhaArme = jsonPai.getStringAES("senhaArme", log);
        particoesSel = jsonPai.getInteger("particoesSel");
        particoesArmar = jsonPai.getInteger("particoesArmar");
        particoesDesarmar = jsonPai.getInteger("particoesDesarmar");
        mostrarFlags = jsonPai.getInteger("mostrarFlags");
        qtdeUsuarios = jsonPai.getInteger("qtdeUsuarios");
        qtdeZonas = jsonPai.getInteger("qtdeZonas");
        permissoes = jsonPai.getInteger("permissoes");
        panicoEvento = jsonPai.getString("panicoEvento");
        // The field and the JSON key have different names. The key is "panicoUsuario".
        posicaoUsuario = jsonPai.getInteger("panicoUsuario");
        panicoParticoes = jsonPai.getInteger("panicoParticoes");

        super.loadJSON(jsonPai, pai, log);
    }

    /**
     * With ignID set, every field takes the incoming value, including null. A null jsonPai then
     * clears everything through the setters. Without ignID, only keys that are present override,
     * and absent keys keep the current value.
     */
    @Override
    void reloadJSON(JsonObject jsonPai, InstalacaoData pai, Log log, boolean ignID)
    {
        String valNome = (jsonPai == null ? null : jsonPai.getString("nome"));
        if(ignID || valNome != null)
            setNome(valNome);
        String valSenhaArme = (jsonPai == null ? null : jsonPai.getStringAES("senhaArme", log));
        if(ignID || valSenhaArme != null)
            setSenhaArme(valSenhaArme);
        Integer valParticoesSel = (jsonPai == null ? null : jsonPai.getInteger("particoesSel"));
        // The partition masks are merged by OR when not forcing. For example, a stored 0x03 with
        // an incoming 0x04 becomes 0x07, so a partition already held is never dropped by such a
        // reload.
        if(!ignID && valParticoesSel != null && particoesSel != null)
            valParticoesSel |= particoesSel;
        if(ignID || valParticoesSel != null)
            setParticoesSel(valParticoesSel);
        Integer valParticoesArmar = (jsonPai == null ? null : jsonPai.getInteger("particoesArmar"));
        if(!ignID && valParticoesArmar != null && particoesArmar != null)
            valParticoesArmar |= particoesArmar;
        if(ignID || valParticoesArmar != null)
            setParticoesArmar(valParticoesArmar);
        Integer valParticoesDesarmar = (jsonPai == null ? null : jsonPai.getInteger("particoesDesarmar"));
        if(!ignID && valParticoesDesarmar != null && particoesDesarmar != null)
            valParticoesDesarmar |= particoesDesarmar;
        if(ignID || valParticoesDesarmar != null)
            setParticoesDesarmar(valParticoesDesarmar);
        Integer valMostrarFlags = (jsonPai == null ? null : jsonPai.getInteger("mostrarFlags"));
        // The display mask is merged the same way. A stored 0x0F with an incoming 0x01 stays 0x0F,
        // so an incoming cleared bit cannot hide an option that is already on.
        if(!ignID && valMostrarFlags != null && mostrarFlags != null)
            valMostrarFlags |= mostrarFlags;
        if(ignID || valMostrarFlags != null)
            setMostrarFlags(valMostrarFlags);
        Integer valQtdeUsuarios = (jsonPai == null ? null : jsonPai.getInteger("qtdeUsuarios"));
        if(ignID || valQtdeUsuarios != null)
            setQtdeUsuarios(valQtdeUsuarios);
        Integer valQtdeZonas = (jsonPai == null ? null : jsonPai.getInteger("qtdeZonas"));
        if(ignID || valQtdeZonas != null)
            setQtdeZonas(valQtdeZonas);
        Integer valPermissoes = (jsonPai == null ? null : jsonPai.getInteger("permissoes"));
        // valPermissoes is an Integer, so this resolves to the private raw overload and not to the
        // TipoPermissao one.
        if(ignID || valPermissoes != null)
            setPermissoes(valPermissoes);
        String valPanicoEvento = (jsonPai == null ? null : jsonPai.getString("panicoEvento"));
        if(ignID || valPanicoEvento != null)
            setPanicoEvento(valPanicoEvento);
        Integer valPanicoUsuario = (jsonPai == null ? null : jsonPai.getInteger("panicoUsuario"));
        // Passes through setPosicaoUsuario, so an incoming 0 is stored as null.
        if(ignID || valPanicoUsuario != null)
            setPosicaoUsuario(valPanicoUsuario);
        Integer valPanicoParticoes = (jsonPai == null ? null : jsonPai.getInteger("panicoParticoes"));
        if(ignID || valPanicoParticoes != null)
            setPanicoParticoes(valPanicoParticoes);

        super.reloadJSON(jsonPai, pai, log, ignID);
    }
    //------------------------------- FIM LOAD JSON --------------------------------
    //------------------------------ SALVAR JSON ---------------------------------
    @Override
    JsonObject gerarJSON(SalvarPara salvarPara, Log log)
    {
        // A null from the base class means nothing is produced for this target, and no fields are
        // added.
        JsonObject jObject = super.gerarJSON(salvarPara, log);
        if(jObject == null)
            return null;
        jObject.put("nome", nome);
        jObject.putStringAES("senhaArme", senhaArme, log);
        jObject.put("particoesSel", particoesSel);
        jObject.put("particoesArmar", particoesArmar);
        jObject.put("particoesDesarmar", particoesDesarmar);
        jObject.put("mostrarFlags", mostrarFlags);
        jObject.put("qtdeUsuarios", qtdeUsuarios);
        jObject.put("qtdeZonas", qtdeZonas);
        jObject.put("permissoes", permissoes);
        jObject.put("panicoEvento", panicoEvento);
        // Written under "panicoUsuario" so that loadJSON and reloadJSON read it back into
        // posicaoUsuario.
        jObject.put("panicoUsuario", posicaoUsuario);
        jObject.put("panicoParticoes", panicoParticoes);

        return jObject;
    }
    //---------------------------- FIM SALVAR JSON --------------------------------
}
