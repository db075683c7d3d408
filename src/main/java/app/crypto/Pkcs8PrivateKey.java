/*
 * Wraps a NewHope private key as a java.security.PrivateKey. A PKCS#8 PrivateKeyInfo is split into
 * the key parameters and its attribute set, and getEncoded rebuilds a PrivateKeyInfo from those
 * same two fields. Both fields are transient, so deserialization has to restore them through the
 * same loading step the constructor uses.
 */
package app.crypto;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.security.Key;
import java.security.PrivateKey;

import org.bouncycastle.asn1.ASN1Set;
import org.bouncycastle.asn1.pkcs.PrivateKeyInfo;
import org.bouncycastle.pqc.crypto.newhope.NHPrivateKeyParameters;
import org.bouncycastle.pqc.crypto.util.PrivateKeyFactory;
import org.bouncycastle.pqc.crypto.util.PrivateKeyInfoFactory;
import org.bouncycastle.util.Arrays;

public class Pkcs8PrivateKey implements Key, PrivateKey 
{
    private static final long serialVersionUID = 1L;
    private transient NHPrivateKeyParameters keyData;
    private transient ASN1Set keyInfo;
    
    
    public Pkcs8PrivateKey(PrivateKeyInfo info) throws IOException
    {
        this.loadKey(info);
    }
    
    /**
     * Both the constructor and readObject fill the fields here. A PrivateKeyInfo that holds
     * anything other than a NewHope key makes the cast throw ClassCastException.
     */
    private void loadKey(PrivateKeyInfo info) throws IOException 
    {
        this.keyInfo = info.getAttributes();
        this.keyData = (NHPrivateKeyParameters) PrivateKeyFactory.createKey(info);
    }
    
    // The key is serialized as its encoded form and decoded again on read.
    private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException 
    {
        in.defaultReadObject();
        // Reads the byte array that writeObject wrote, in the same order, after the default
        // fields.
        this.loadKey(PrivateKeyInfo.getInstance((byte[]) in.readObject()));
    }

    private void writeObject(ObjectOutputStream out) throws IOException 
    {
        out.defaultWriteObject();
        out.writeObject(this.getEncoded());
    }
    
    @Override
    public boolean equals(Object obj) 
    {
        if(!(obj instanceof Pkcs8PrivateKey))
            return false;
        
        Pkcs8PrivateKey that = (Pkcs8PrivateKey) obj;
        // Only the secret data is compared and the attributes are ignored. hashCode hashes the
        // same array, so equal keys also hash alike.
        return Arrays.areEqual(this.keyData.getSecData(), that.keyData.getSecData());
    }
    
    @Override
    public final String getAlgorithm() 
    {
        return "NH";
    }

    @Override
    public byte[] getEncoded() 
    {
        try 
        {
            return PrivateKeyInfoFactory.createPrivateKeyInfo(this.keyData, this.keyInfo).getEncoded();
        } 
        catch (IOException e) 
        {
            // Key.getEncoded declares no checked exception, so an encoding failure is returned as
            // null instead of being thrown.
            return null;
        }
    }

    @Override
    public String getFormat() 
    {
        return "PKCS#8";
    }
    
    @Override
    public int hashCode() 
    {
        return Arrays.hashCode(this.keyData.getSecData());
    }
}
