package com.ibm.jsse2;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.nio.BufferOverflowException;
import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;
import java.nio.ReadOnlyBufferException;
import java.security.NoSuchAlgorithmException;

import javax.crypto.BadPaddingException;
import javax.net.ssl.SSLException;
import javax.net.ssl.SSLHandshakeException;
import javax.net.ssl.SSLProtocolException;
import javax.net.ssl.SSLSession;

import com.ibm.compat.ByteBufferArrayInputStream;
import com.ibm.compat.ByteBufferInputStream;

final class SslEngineImpl extends ProtoSSLEngine implements ProtocolContext
{
   private static final int STATE_NEW = 1;
   private static final int STATE_HANDSHAKE_DONE = 2;
   private static final int STATE_RENEGOTIATING = 3;
   private static final int STATE_APP_DATA = 4;
   private static final int STATE_CLOSING = 5;
   private static final int STATE_CLOSED_OUTBOUND = 6;
   private static final int STATE_CLOSED_INBOUND = 7;
   private static final int STATE_CLOSED = 8;

   private static final int APPLICATION_BUFFER_SIZE = 16384;
   private static final int PACKET_BUFFER_SIZE = 18432;

   private String peerHost;
   private int peerPort;

   final static byte CLIENT_AUTH_NONE = 0;
   final static byte CLIENT_AUTH_WANT = 1;
   final static byte CLIENT_AUTH_NEED = 2;

   private int state;
   private boolean alertSent;
   private boolean changeCipherSpecSeen;
   private boolean inboundDone;
   private boolean outboundDone;
   private SSLException handshakeException;
   private byte clientAuth;
   private CipherSuiteList enabledCipherSuites;

   private boolean enableSessionCreation = true;

   private boolean serverMode;

   private Object lock;
   private CipherSpec readCipher;
   private CipherSpec writeCipher;
   private CipherState readCipherState;
   private CipherState writeCipherState;
   private HandshakeConfig config;
   private boolean handshakeFinished;
   private SessionImpl session;
   private Handshaker handshaker;
   private RecordBuffer recordBuffer;

   private AppInputStream reader;
   private AppOutputStream writer;
   private ProtocolList enabledProtocols;
   private ProtocolVersion protocolVersion = ProtocolVersion.DEFAULT;

   SslEngineImpl(HandshakeConfig config)
   {
      this.initialize(config);
   }

   SslEngineImpl(HandshakeConfig config, String peerHost, int peerPort)
   {
      this.peerHost = peerHost;
      this.peerPort = peerPort;
      this.initialize(config);
   }

   public synchronized void setUseClientMode(boolean mode)
   {
      switch (state)
      {
         case STATE_NEW:
            if (!handshaker.isStarted())
            {
               if (this.serverMode != !mode)
               {
                  this.serverMode = !mode;
                  this.resetHandshaker();
               }
               return;
            }
            else
            {
               throw new IllegalArgumentException(deobfuscate(""));
            }
         default:
            if (JsseDebug.isEnabled(deobfuscate("")))
            {
               JsseDebug.printlnLabeled(JsseDebug.marker, new StringBuffer().append(deobfuscate("")).append(state).toString());
            }
      }
      throw new IllegalArgumentException(deobfuscate(""));
   }

   public boolean isHandshaking()
   {
      if (handshaker != null && state < STATE_CLOSING)
         return true; 
      return false;
   }

   private void initialize(HandshakeConfig config)
   {
      this.config = config;
      this.enabledCipherSuites = CipherSuiteList.getStrong();
      this.enabledProtocols = new ProtocolList(config.protocols);
      this.session = SessionImpl.nullSession;
      this.state = STATE_NEW;
      this.readCipher = CipherSpec.NULL;
      this.readCipherState = CipherState.NULL;
      this.writeCipher = CipherSpec.NULL;
      this.writeCipherState = CipherState.NULL;
      this.lock = new Object();
      this.recordBuffer = new RecordBuffer(this.getPacketBufferSize());
      this.reader = new AppInputStream(this);
      this.writer = new AppOutputStream(this);
      this.resetHandshaker();
   }

   private synchronized int getState()
   {
      return state;
   }

   public void ensureOpen() throws IOException
   {
      if (checkWritable() || getState() == STATE_CLOSED)
         throw new IOException(deobfuscate(""));
   }

   public void receiveRecord(InputRecord record) throws IOException
   {
   }

   public Object getLock()
   {
      return this.lock;
   }

   private synchronized void setState(int newState)
   {
      state = newState;
   }

   public void writeRecord(OutputRecord record) throws IOException
   {
      synchronized (lock)
      {
         if (!record.isEmpty())
         {
            record.addMac(writeCipherState);
            record.encrypt(writeCipher);
            record.writeTo(recordBuffer);
            recordBuffer.flush();
         }
      }
   }

   public boolean checkWritable() throws IOException
   {
      switch (this.getState())
      {
         case STATE_NEW:
         case STATE_RENEGOTIATING:
         case STATE_APP_DATA:
            break;
         default:
            if (this.handshakeException == null)
                return true;
            SSLException e = new SSLException(new StringBuffer().append(deobfuscate("")).append(this.handshakeException).toString());
            e.initCause(this.handshakeException);
            throw e;
      }
      return false;
   }

   private ProtoSSLEngineResult unwrapRecords(InputRecord record, ByteBuffer[] sourceBuffers, ByteBuffer[] destinationBuffers) throws IOException
   {
      ProtoSSLEngineResult.Status status = null;
      int consumed = 0;
      int produced = 0;
      InputStream is = null;
      int[] positions = null;
      int estimatedDestinationSize = 0;

      for (int dstrec = 0; dstrec < destinationBuffers.length; dstrec++)
         estimatedDestinationSize += destinationBuffers[dstrec].remaining();

      if (sourceBuffers.length == 1)
      {
         is = new ByteBufferInputStream(sourceBuffers[0]);
         positions = new int[1];
         positions[0] = sourceBuffers[0].position();
      }
      else
      {
         is = new ByteBufferArrayInputStream(sourceBuffers);
         positions = new int[sourceBuffers.length];
         for (int i = 0; i < sourceBuffers.length; ++i)
         {
            positions[i] = sourceBuffers[i].position();
         }
      }
      if (this.getState() != STATE_CLOSED)
      {
         try
         {
            record.setAppDataValid(false);
            record.readRecord(is, recordBuffer);
         }
         catch (SSLHandshakeException e)
         {
            if (this.recordBuffer.isEmpty())
               this.fatalAlert(AbstractSSLSocket.ALERT_UNEXPECTED_MESSAGE, e);
            else
            {
               markInboundClosed(false);
               throw e;
            }
         }
         catch (SSLException e)
         {
            Throwable cause = e.getCause();
            if (cause != null && cause instanceof BufferUnderflowException)
            {
               for (int srcrec = 0; srcrec < sourceBuffers.length; srcrec++)
                  sourceBuffers[srcrec].position(positions[srcrec]);
               return new ProtoSSLEngineResult(ProtoSSLEngineResult.Status.BUFFER_UNDERFLOW, consumed, produced);
            }
            this.fatalAlert(AbstractSSLSocket.ALERT_UNEXPECTED_MESSAGE, e);
         }
         catch (EOFException e)
         {
            throw ((this.getState() <= STATE_NEW) ? new SSLHandshakeException(
                    deobfuscate("")) : new SSLProtocolException(
                    deobfuscate("")));
         }

         if (record.wouldOverflow(estimatedDestinationSize, readCipherState))
         {
            for (int srcrec = 0; srcrec < sourceBuffers.length; srcrec++)
               sourceBuffers[srcrec].position(positions[srcrec]);
            IOException overflowException = new IOException();
            overflowException.initCause(new BufferOverflowException());
            throw overflowException;
         }

         try
         {
            record.decrypt(readCipher);
         }
         catch (BadPaddingException e)
         {
            this.fatalAlert(AbstractSSLSocket.ALERT_BAD_RECORD_MAC, deobfuscate(""), e);
         }
         if (!record.checkMac(readCipherState))
         {
            if (record.contentType() == 22)
            {
               this.fatalAlert(AbstractSSLSocket.ALERT_HANDSHAKE_FAILURE, deobfuscate(""));
            }
            else
            {
               this.fatalAlert(AbstractSSLSocket.ALERT_BAD_RECORD_MAC, deobfuscate(""));
            }
         }
         synchronized (this)
         {
            switch (record.contentType())
            {
               case 20:
                  if (!((this.state == STATE_NEW || this.state == STATE_RENEGOTIATING) && 
                          record.available() == 1 && 
                          (record.read() == 1)))
                     this.fatalAlert(AbstractSSLSocket.ALERT_UNEXPECTED_MESSAGE, new StringBuffer().append(
                             deobfuscate("")).append(this.state).toString());
                  this.initReadKeys();
                  this.changeCipherSpecSeen = true;
                  status = ProtoSSLEngineResult.Status.HS_NEED_UNWRAP;
                  break;
               case 21:
                  if (JsseDebug.isEnabled(deobfuscate("")))
                  {
                     JsseDebug.printlnLabeled(JsseDebug.marker, deobfuscate(""));
                  }
                  status = processAlert(record);
                  break;
               case 22:
                  if (this.state == STATE_APP_DATA)
                  {
                     this.state = STATE_RENEGOTIATING;
                     this.resetHandshaker();
                  }
                  this.changeCipherSpecSeen = false;
                  try
                  {
                     this.handshaker.processRecord(record);
                  }
                  catch (IOException e)
                  {
                     throw e;
                  }
                  status = this.handshaker.getHandshakeStatus();
                  if (status == ProtoSSLEngineResult.Status.HS_FINISHED && 
                       !this.recordBuffer.isEmpty())
                  {
                     this.handshakeFinished = true;
                     status = ProtoSSLEngineResult.Status.HS_NEED_WRAP;
                  }
                  if (status == ProtoSSLEngineResult.Status.HS_FINISHED)
                  {
                     this.session = this.handshaker.getSession();
                     this.handshaker = null;
                     this.state = STATE_HANDSHAKE_DONE;
                  }
                  break;
               case 23:
                  if (this.state == STATE_HANDSHAKE_DONE)
                     this.state = STATE_APP_DATA;
                  else if (!(this.state == STATE_APP_DATA || 
                          this.state == STATE_RENEGOTIATING || 
                          this.state == STATE_CLOSED_OUTBOUND || 
                          this.state == STATE_CLOSED_INBOUND))
                     throw new SSLProtocolException(new StringBuffer().append(deobfuscate("")).append(this.state).toString());
                  if (this.changeCipherSpecSeen)
                     throw new SSLProtocolException(
                             deobfuscate(""));
                  record.setAppDataValid(true);
                  int appDataSize = record.available();
                  if (destinationBuffers.length == 1)
                  {
                     if (destinationBuffers[0].remaining() < appDataSize)
                     {
                        sourceBuffers[0].position(positions[0]);
                        IOException overflowException = new IOException();
                        overflowException.initCause(new BufferOverflowException());
                        throw overflowException;
                     }
                     int destBufStartPos = destinationBuffers[0].position();
                     if (!destinationBuffers[0].isDirect())
                     {
                        record.read(destinationBuffers[0].array(), 
                                destBufStartPos + destinationBuffers[0].arrayOffset(), 
                                appDataSize);
                     }
                     else
                     {
                        byte[] temp = new byte[record.available()];
                        record.read(temp, 0, temp.length);
                        destinationBuffers[0].put(temp, 0, temp.length);
                     }
                     destinationBuffers[0].limit(destBufStartPos + appDataSize);
                     destinationBuffers[0].position(destBufStartPos);
                     produced = appDataSize;
                     status = ProtoSSLEngineResult.Status.OK;
                     break;
                  }
                  else
                  {
                     int destCapacity = 0;
                     boolean isDirect = false;
                     for (int destBufferIndex = 0; destBufferIndex < destinationBuffers.length; destBufferIndex++)
                     {
                        destCapacity += destinationBuffers[destBufferIndex].remaining();
                     }
                     if (destCapacity < appDataSize)
                     {
                        for (int srcrec = 0; srcrec < sourceBuffers.length; srcrec++)
                           sourceBuffers[srcrec].position(positions[srcrec]);
                        IOException overflowException = new IOException();
                        overflowException.initCause(new BufferOverflowException());
                        throw overflowException;
                     }
                     for (int destBufferIndex = 0; destBufferIndex < destinationBuffers.length; destBufferIndex++)
                     {
                        isDirect = destinationBuffers[destBufferIndex].isDirect();
                        if (isDirect)
                           break;
                     }
                     int destBufSize;
                     int destBufStartPos[] = new int[destinationBuffers.length];
                     for (int destBufferIndex = 0; destBufferIndex < destinationBuffers.length; destBufferIndex++)
                        destBufStartPos[destBufferIndex] = destinationBuffers[destBufferIndex].position();
                     int remainingAppDataSize = appDataSize;
                     if (!isDirect)
                     {
                        for (int destBufferIndex = 0; destBufferIndex < destinationBuffers.length; destBufferIndex++)
                        {
                           destBufStartPos[destBufferIndex] = destinationBuffers[destBufferIndex].position();
                           destBufSize = destinationBuffers[destBufferIndex].remaining();
                           if (destBufSize > remainingAppDataSize)
                              destBufSize = remainingAppDataSize;
                           if (remainingAppDataSize > 0)
                           {
                              record.read(destinationBuffers[destBufferIndex].array(), destBufStartPos[destBufferIndex] +
                                      destinationBuffers[destBufferIndex].arrayOffset(), destBufSize);
                              destinationBuffers[destBufferIndex].limit(destBufStartPos[destBufferIndex] + destBufSize);
                              destinationBuffers[destBufferIndex].position(destBufStartPos[destBufferIndex]);
                              remainingAppDataSize -= destBufSize;
                           }
                           else
                              destinationBuffers[destBufferIndex].limit(destinationBuffers[destBufferIndex].position());
                        }
                     }
                     else
                     {
                        byte[] temp = new byte[record.available()];
                        record.read(temp, 0, temp.length);
                        int copied = 0;
                        for (int destBufferIndex = 0; destBufferIndex < destinationBuffers.length; destBufferIndex++)
                        {
                           destBufSize = destinationBuffers[destBufferIndex].remaining();
                           destBufStartPos[destBufferIndex] = destinationBuffers[destBufferIndex].position();
                           if (temp.length - copied < destBufSize)
                              destBufSize = temp.length - copied;
                           destinationBuffers[destBufferIndex].put(temp, copied, destBufSize);
                           copied += destBufSize;
                           destinationBuffers[destBufferIndex].limit(destinationBuffers[destBufferIndex].position());
                           destinationBuffers[destBufferIndex].position(destBufStartPos[destBufferIndex]);
                        }
                     }
                     status = ProtoSSLEngineResult.Status.OK;
                     produced = appDataSize;
                     break;
                  }
                  
               default:
                  break;
            }
         }
      }
      for (int srcrec = 0; srcrec < sourceBuffers.length; srcrec++)
         consumed += sourceBuffers[srcrec].position() - positions[srcrec];
      return new ProtoSSLEngineResult(status, consumed, produced);
   }

   public AppInputStream getReader()
   {
      return this.reader;
   }

   private void resetHandshaker()
   {
      if (this.serverMode)
      {
         this.handshaker = new ServerHandshaker(this, this.config, this.enabledProtocols, this.clientAuth);
      }
      else
      {
         this.handshaker = new ClientHandshaker(this, this.config, this.enabledProtocols);
      }
      this.handshaker.deferredMode = true;
      this.handshaker.enabledCipherSuites = this.enabledCipherSuites;
      this.handshaker.setEnableSessionCreation(this.enableSessionCreation);
      if (this.state == STATE_RENEGOTIATING)
      {
         this.handshaker.output.record.setVersion(this.protocolVersion);
      }
      this.handshakeFinished = false;
   }

   private synchronized void continueHandshake() throws IOException
   {
      switch (this.state)
      {
         case STATE_NEW:
            break;
         case STATE_RENEGOTIATING:
            return;
         case STATE_APP_DATA:
            this.resetHandshaker();
            break;
         default:
            throw new SocketException(deobfuscate(""));
      }
      if (!this.handshaker.isStarted())
      {
         if (this.handshaker instanceof ClientHandshaker)
         {
            this.handshaker.kickstart();
         }
         else if (this.state != STATE_NEW)
         {
            this.handshaker.kickstart();
            this.handshaker.output.flush();
         }
      }
   }

   public void sendAlert(byte alertCode) throws IOException
   {
      this.sendAlertRecord(AbstractSSLSocket.ALERT_WARNING, alertCode);
   }

   public synchronized void fatalAlert(byte alertCode, String message) throws SSLException
   {
      this.fatalAlert(alertCode, message, null);
   }

   public synchronized void fatalAlert(byte alertCode, Throwable cause) throws SSLException
   {
      this.fatalAlert(alertCode, null, cause);
   }

   public synchronized void fatalAlert(byte alertCode, String message, Throwable cause) throws SSLException
   {
      this.session.invalidate();
      if (this.handshakeException == null)
      {
         this.markInboundClosed(false);
         try
         {
            this.sendAlertRecord(AbstractSSLSocket.ALERT_FATAL, alertCode);
         }
         catch (IOException e)
         {
            if (recordBuffer.isEmpty())
               shutdownEngine();
         }
         if (cause instanceof SSLException)
            this.handshakeException = (SSLException) cause;
         else
            this.handshakeException = AbstractSSLSocket.createSSLException(alertCode, cause, message);
      }
      else
         shutdownEngine();
      throw this.handshakeException;
   }

   public void failWithMessage(byte alertCode, String message) throws IOException
   {
      this.fatalAlert(alertCode, message);
   }

   public void failWithCause(byte alertCode, Throwable cause) throws IOException
   {
      this.fatalAlert(alertCode, cause);
   }

   public void fail(byte alertCode, String message, Throwable cause) throws IOException
   {
      this.fatalAlert(alertCode, message, cause);
   }

   void shutdownEngine()
   {
      if (JsseDebug.isEnabled(deobfuscate("")))
      {
         JsseDebug.printlnLabeled(JsseDebug.marker, deobfuscate(""));
      }
      markInboundClosed(false);
      markOutboundClosed(false);
      this.state = STATE_CLOSED;
   }

   private void sendAlertRecord(byte alertLevel, byte alertCode) throws IOException
   {
      if (state >= STATE_CLOSED)
      {
         return;
      }
      OutputRecord record = new OutputRecord((byte) 21);
      record.setVersion(this.protocolVersion);
      boolean debug = JsseDebug.isEnabled(deobfuscate(""));
      if (debug)
      {
         String thdinfo = currentThreadName();
         JsseDebug.printlnLabeled(JsseDebug.marker, new StringBuffer().append(thdinfo).append(deobfuscate("")).append(protocolVersion).append(
                 deobfuscate("")).toString());
         if (alertLevel == 2)
         {
            JsseDebug.printLabeled(JsseDebug.marker, deobfuscate(""));
         }
         else if (alertLevel == 1)
         {
            JsseDebug.printLabeled(JsseDebug.marker, deobfuscate(""));
         }
         else
         {
            JsseDebug.printLabeled(JsseDebug.marker, new StringBuffer().append(deobfuscate("")).append((0xFF & alertLevel)).append(
                    deobfuscate("")).toString());
         }
         JsseDebug.printlnLabeled(JsseDebug.marker, new StringBuffer().append(deobfuscate("")).append(
                 AbstractSSLSocket.alertName(alertCode)).toString());
      }
      record.write(alertLevel);
      record.write(alertCode);
      try
      {
         writeRecord(record);
      }
      catch (IOException e)
      {
         if (debug)
         {
            JsseDebug.printlnLabeled(JsseDebug.marker, new StringBuffer().append(deobfuscate("")).append(e).toString());
         }
         throw e;
      }
      this.alertSent = true;
   }

   private void initReadKeys() throws SSLException
   {
      if (!(this.state == STATE_NEW || 
              this.state == STATE_RENEGOTIATING))
         throw new SSLProtocolException(
                 deobfuscate(""));
      try
      {
         this.readCipher = this.handshaker.newReadCipherSpec();
         this.readCipherState = this.handshaker.newReadCipherState();
      }
      catch (NoSuchAlgorithmException e)
      {
         SSLException sslException = new SSLException(deobfuscate(""));
         throw (SSLException) sslException.initCause(e);
      }
   }

   public void updateWriteCipher() throws SSLException
   {
      if (!(this.state == STATE_NEW || 
              this.state == STATE_RENEGOTIATING))
         throw new SSLProtocolException(
                 deobfuscate(""));
      try
      {
         this.writeCipher = this.handshaker.newWriteCipherSpec();
         this.writeCipherState = this.handshaker.newWriteCipherState();
      }
      catch (NoSuchAlgorithmException e)
      {
         SSLException sslException = new SSLException(deobfuscate(""));
         throw (SSLException) sslException.initCause(e);
      }
   }

   public synchronized void setProtocolVersion(ProtocolVersion version)
   {
      this.protocolVersion = version;
      this.writer.record.setVersion(version);
   }

   public SSLSession getSession()
   {
      synchronized (this)
      {
         return this.session;
      }
   }

   public synchronized void setNeedClientAuth(boolean need)
   {
      this.clientAuth = (need ? CLIENT_AUTH_NEED : CLIENT_AUTH_NONE);
      if (this.handshaker != null && 
              this.handshaker instanceof ServerHandshaker && !this.handshaker.isStarted())
      {
         ((ServerHandshaker) this.handshaker).setClientAuthMode(this.clientAuth);
      }
   }

   public synchronized boolean getNeedClientAuth()
   {
      return this.clientAuth == CLIENT_AUTH_NEED;
   }

   public synchronized void setWantClientAuth(boolean want)
   {
      this.clientAuth = (want ? CLIENT_AUTH_WANT : CLIENT_AUTH_NONE);
      if (this.handshaker != null && 
              this.handshaker instanceof ServerHandshaker && !this.handshaker.isStarted())
      {
         ((ServerHandshaker) this.handshaker).setClientAuthMode(this.clientAuth);
      }
   }

   public synchronized boolean getWantClientAuth()
   {
      return this.clientAuth == CLIENT_AUTH_WANT;
   }

   public synchronized boolean getUseClientMode()
   {
      return !this.serverMode;
   }

   public String[] getSupportedCipherSuites()
   {
      CipherSuiteList.reset();
      return CipherSuiteList.getDefault().getNames();
   }

   public synchronized void setEnabledCipherSuites(String[] ciphers)
   {
      this.enabledCipherSuites = new CipherSuiteList(ciphers);
      if (this.handshaker != null)
      {
         if (!this.handshaker.isStarted())
            this.handshaker.enabledCipherSuites = this.enabledCipherSuites;
      }
   }

   public synchronized String[] getEnabledCipherSuites()
   {
      return this.enabledCipherSuites.getNames();
   }

   public String[] getSupportedProtocols()
   {
      return ProtocolList.getSupported().getProtocolNames();
   }

   public synchronized void setEnabledProtocols(String[] protocols)
   {
      this.enabledProtocols = new ProtocolList(protocols);
      if (this.handshaker != null)
      {
         if (!this.handshaker.isStarted())
            this.handshaker.setEnabledProtocols(this.enabledProtocols);
      }
   }

   public synchronized String[] getEnabledProtocols()
   {
      return this.enabledProtocols.getProtocolNames();
   }

   private static String currentThreadName()
   {
      return Thread.currentThread().getName();
   }

   public void beginHandshake()
   {
      switch (state)
      {
         case STATE_HANDSHAKE_DONE:
         case STATE_APP_DATA:
            state = STATE_RENEGOTIATING;
            resetHandshaker();
            break;
         case STATE_CLOSED_OUTBOUND:
         case STATE_CLOSED_INBOUND:
         case STATE_CLOSED:
            throw new IllegalStateException(deobfuscate(""));

         default:
            break;
      }
   }

   public ProtoSSLEngineResult wrap(ByteBuffer appData, ByteBuffer networkData)
           throws SSLException, ReadOnlyBufferException
   {
      if (appData != null && appData.hasRemaining())
      {
         if (state == STATE_HANDSHAKE_DONE)
         {
            state = STATE_APP_DATA;
         }
         else if (state == STATE_NEW)
         {
            throw new SSLProtocolException(
                    deobfuscate(""));
         }
      }
      if (networkData == null)
         throw new NullPointerException();
      if (networkData.isReadOnly())
         throw new ReadOnlyBufferException();
      ProtoSSLEngineResult result = null;
      ProtoSSLEngineResult.Status status = null;
      int consumed = 0;
      int produced = 0;
      switch (state)
      {
         case STATE_NEW:
         case STATE_RENEGOTIATING:
            if (appData != null && appData.hasRemaining())
            {
               try
               {
                  result = wrapRecords(new ByteBuffer[] {appData}, new ByteBuffer[] {networkData});
               }
               catch (BufferOverflowException boe)
               {
                  if (JsseDebug.isEnabled(deobfuscate("")))
                  {
                     JsseDebug.printLabeled(JsseDebug.marker, new StringBuffer().append(deobfuscate("")).append(boe.toString()).toString());
                     boe.printStackTrace();
                  }
                  result = new ProtoSSLEngineResult(ProtoSSLEngineResult.Status.BUFFER_OVERFLOW, 0, 0);
               }
               break;
            }
            if (handshaker != null && handshaker.isStarted())
            {
               if (recordBuffer.isEmpty())
               {
                  try
                  {
                     status = handshaker.nextHandshakeStep();
                     produced = recordBuffer.drainTo(networkData);
                     if (status == ProtoSSLEngineResult.Status.HS_FINISHED && !recordBuffer.isEmpty())
                     {
                        status = ProtoSSLEngineResult.Status.HS_NEED_WRAP;
                        handshakeFinished = true;
                     }
                  }
                  catch (IOException e)
                  {
                     if (JsseDebug.isEnabled(deobfuscate("")))
                     {
                        JsseDebug.printLabeled(JsseDebug.marker, new StringBuffer().append(deobfuscate("")).append(e.toString()).toString());
                        e.printStackTrace();
                     }
                     if (e.getCause() instanceof BufferOverflowException)
                     {
                        status = ProtoSSLEngineResult.Status.BUFFER_OVERFLOW;
                        produced = 0;
                        return new ProtoSSLEngineResult(status, 0, produced);
                     }
                     else
                        handleException(e);
                  }
               }
               else
               {
                  try
                  {
                     produced = recordBuffer.drainTo(networkData);
                  }
                  catch (IOException e)
                  {
                     if (JsseDebug.isEnabled(deobfuscate("")))
                     {
                        JsseDebug.printLabeled(JsseDebug.marker, new StringBuffer().append(deobfuscate("")).append(e.toString()).toString());
                        e.printStackTrace();
                     }
                     if (e.getCause() instanceof BufferOverflowException)
                     {
                        status = ProtoSSLEngineResult.Status.BUFFER_OVERFLOW;
                        produced = 0;
                        return new ProtoSSLEngineResult(status, 0, produced);
                     }
                     else
                        handleException(e);
                  }
                  if (!recordBuffer.isEmpty())
                  {
                     status = ProtoSSLEngineResult.Status.HS_NEED_WRAP;
                  }
                  else if (handshakeFinished)
                  {
                     status = ProtoSSLEngineResult.Status.HS_FINISHED;
                     session = handshaker.getSession();
                     handshaker = null;
                     state = STATE_HANDSHAKE_DONE;
                  }
                  else
                  {
                     try
                     {
                        status = handshaker.getHandshakeStatus();
                        if (status == ProtoSSLEngineResult.Status.HS_FINISHED)
                        {
                           handshakeFinished = true;
                           status = ProtoSSLEngineResult.Status.HS_NEED_UNWRAP;
                        }
                     }
                     catch (IOException e)
                     {
                        if (JsseDebug.isEnabled(deobfuscate("")))
                        {
                           JsseDebug.printLabeled(JsseDebug.marker, new StringBuffer().append(deobfuscate("")).append(e.toString()).toString());
                           e.printStackTrace();
                        }
                        handleException(e);
                     }
                  }
                  result = new ProtoSSLEngineResult(status, consumed, produced);
                  break;
               }
               result = new ProtoSSLEngineResult(status, consumed, produced);
               break;
            }
            else
            {
               try
               {
                  restartHandshake();
                  produced = recordBuffer.drainTo(networkData);
                  result = new ProtoSSLEngineResult(ProtoSSLEngineResult.Status.HS_NEED_UNWRAP, consumed, produced);
               }
               catch (IOException e)
               {
                  if (JsseDebug.isEnabled(deobfuscate("")))
                  {
                     JsseDebug.printLabeled(JsseDebug.marker, new StringBuffer().append(deobfuscate("")).append(e.toString()).toString());
                     e.printStackTrace();
                  }
                  if (e.getCause() instanceof BufferOverflowException)
                  {
                     status = ProtoSSLEngineResult.Status.BUFFER_OVERFLOW;
                     produced = 0;
                     result = new ProtoSSLEngineResult(status, consumed, produced);
                  }
                  else
                     handleException(e);
               }
            }
            break;
         case STATE_APP_DATA:
            try
            {
               result = wrapRecords(new ByteBuffer[] {appData}, new ByteBuffer[] {networkData});
            }
            catch (BufferOverflowException boe)
            {
               result = new ProtoSSLEngineResult(ProtoSSLEngineResult.Status.BUFFER_OVERFLOW, 0, 0);
            }
            break;
         case STATE_CLOSED_OUTBOUND:
            if (!(this.outboundDone) && appData != null && appData.remaining() != 0)
            {
               try
               {
                  result = wrapRecords(new ByteBuffer[] {appData}, new ByteBuffer[] {networkData});
               }
               catch (BufferOverflowException boe)
               {
                  if (JsseDebug.isEnabled(deobfuscate("")))
                  {
                     JsseDebug.printLabeled(JsseDebug.marker, new StringBuffer().append(deobfuscate("")).append(boe.toString()).toString());
                     boe.printStackTrace();
                  }
                  result = new ProtoSSLEngineResult(ProtoSSLEngineResult.Status.BUFFER_OVERFLOW, 0, 0);
               }
               break;
            }
         case STATE_CLOSED_INBOUND:
            if (!this.recordBuffer.isEmpty())
            {
               try
               {
                  produced = recordBuffer.drainTo(networkData);
               }
               catch (IOException e)
               {
                  if (JsseDebug.isEnabled(deobfuscate("")))
                  {
                     JsseDebug.printLabeled(JsseDebug.marker, new StringBuffer().append(deobfuscate("")).append(e.toString()).toString());
                     e.printStackTrace();
                  }
                  shutdownEngine();
                  SSLException sslException = new SSLException(e.toString());
                  throw (SSLException) sslException.initCause(e);
               }
               if (!recordBuffer.isEmpty())
                  status = ProtoSSLEngineResult.Status.HS_NEED_WRAP;
               else
               {
                  shutdownEngine();
                  status = ProtoSSLEngineResult.Status.CLOSED;
               }
            }
            else
            {
               shutdownEngine();
               status = ProtoSSLEngineResult.Status.CLOSED;
               produced = 0;
            }
            result = new ProtoSSLEngineResult(status, consumed, produced);
            break;
         case STATE_CLOSED:
            result = new ProtoSSLEngineResult(ProtoSSLEngineResult.Status.CLOSED, 0, 0);
            break;
      }
      if (JsseDebug.isEnabled(deobfuscate("")))
      {
         JsseDebug.printlnLabeled(JsseDebug.marker, new StringBuffer().append(deobfuscate("")).append(result.inBytesConsumed()).append(
                 deobfuscate("")).append(result.outBytesProduced()).append(
                 deobfuscate("")).append(result.getStatus()).toString());
      }
      return result;
   }

   public ProtoSSLEngineResult wrap(ByteBuffer[] appData, ByteBuffer[] networkData) throws SSLException, ReadOnlyBufferException
   {
      boolean appDataValid = false;
      ByteBuffer[] appDataV;
      int rcvdByteBuffers = 0;
      appDataV = appData;
      if (appData != null && appData.length > 0)
      {
         for (int ad = 0; ad < appData.length; ad++)
         {
            if (appData[ad] != null)
            {
               if (appData[ad].hasRemaining())
               {
                  appDataValid = true;
                  break;
               }
            }
         }

         // Copy appData to appDataV[] if appData contains any null buffer
         if (appDataValid)
         {
            for (int ad = 0; ad < appData.length; ad++)
            {
               if (appData[ad] != null)
                  rcvdByteBuffers++;
            }

            if (rcvdByteBuffers < appData.length)
            {
               appDataV = new ByteBuffer[rcvdByteBuffers];
               for (int ad = 0, adv = 0; ad < appData.length; ad++, adv++)
               {
                  if (appData[ad] != null)
                     appDataV[adv] = appData[ad];
                  else
                     adv--;
               }
            }

            if (state == STATE_HANDSHAKE_DONE)
            {
               state = STATE_APP_DATA;
            }
            else if (state == STATE_NEW)
            {
               throw new SSLProtocolException(deobfuscate(""));
            }
         }
      }
      if (networkData == null || networkData.length == 0)
         throw new NullPointerException();
      for (int nd = 0; nd < networkData.length; nd++)
      {
         if (networkData[nd] == null)
            throw new NullPointerException();
         if (networkData[nd].isReadOnly())
            throw new ReadOnlyBufferException();
      }
      ProtoSSLEngineResult result = null;
      ProtoSSLEngineResult.Status status = null;
      int consumed = 0;
      int produced = 0;

      switch (state)
      {
      case STATE_NEW:
      case STATE_RENEGOTIATING:
         if (appDataValid)
   		{
	 		try
	 		{
	         	result = wrapRecords(appDataV, networkData);
	 		}
	 		catch (BufferOverflowException boe)
	 		{
	     		if (JsseDebug.isEnabled(deobfuscate("")))
	     		{
		        	JsseDebug.printLabeled(JsseDebug.marker, new StringBuffer().append(deobfuscate("")).append(boe.toString()).toString());
		        	boe.printStackTrace();
	     		}
	     		result = new ProtoSSLEngineResult(ProtoSSLEngineResult.Status.BUFFER_OVERFLOW, 0, 0);
	 		}
	 		break;
		}
		if (handshaker != null && handshaker.isStarted())
		{
   			if (recordBuffer.isEmpty())
   			{
       			try
       			{
           			status = handshaker.nextHandshakeStep();
           			produced = recordBuffer.drainTo(networkData);
           			if (status == ProtoSSLEngineResult.Status.HS_FINISHED && !recordBuffer.isEmpty())
           			{
        		   		status = ProtoSSLEngineResult.Status.HS_NEED_WRAP;
	    	   			handshakeFinished = true;
               		}
	   			}
	  			catch (IOException e)
	  			{
	      			if (JsseDebug.isEnabled(deobfuscate("")))
	      			{
	          			JsseDebug.printLabeled(JsseDebug.marker, new StringBuffer().append(deobfuscate("")).append(e.toString()).toString());
    	      			e.printStackTrace();
	      			}
	      			if (e.getCause() instanceof BufferOverflowException)
	      			{
	          			status = ProtoSSLEngineResult.Status.BUFFER_OVERFLOW;
	          			produced = 0;
	          			return new ProtoSSLEngineResult(status, consumed, produced);
	      			}
	      			else
		  				handleException(e);
	   			}
       			result = new ProtoSSLEngineResult(status, consumed, produced);
       			break;
			}
			else
			{
	 			try
	 			{
	     			produced = recordBuffer.drainTo(networkData);
	 			}
	 			catch (IOException e)
	 			{
	     			if (JsseDebug.isEnabled(deobfuscate("")))
	     			{
		        		JsseDebug.printLabeled(JsseDebug.marker, new StringBuffer().append(deobfuscate("")).append(e.toString()).toString());
		        		e.printStackTrace();
	     			}
	     			if (e.getCause() instanceof BufferOverflowException)
	     			{
		        		status = ProtoSSLEngineResult.Status.BUFFER_OVERFLOW;
		        		produced = 0;
		        		return new ProtoSSLEngineResult(status, consumed, produced);
	     			}
	     			else
		 				handleException(e);
	 			}
	 			if (!recordBuffer.isEmpty())
	   			{
       				status = ProtoSSLEngineResult.Status.HS_NEED_WRAP;
	   			}
	 			else if (handshakeFinished)
	   			{
	       			status = ProtoSSLEngineResult.Status.HS_FINISHED;
	       			session = handshaker.getSession();
		       		handshaker = null;
	   	    		state = STATE_HANDSHAKE_DONE;
	   			}
	 			else
	   			{
	   		 		try
	     			{
	         			status = handshaker.getHandshakeStatus();
	         			if (status == ProtoSSLEngineResult.Status.HS_FINISHED)
	         			{
	             			handshakeFinished = true;
	             			status = ProtoSSLEngineResult.Status.HS_NEED_UNWRAP;
	         			}
	     			}
	     			catch (IOException e)
	     			{
		 				if (JsseDebug.isEnabled(deobfuscate("")))
		 				{
			 				JsseDebug.printLabeled(JsseDebug.marker, new StringBuffer().append(deobfuscate("")).append(e.toString()).toString());
			 				e.printStackTrace();
		 				}
		 				handleException(e);
	     			}
	   			}
		 		result = new ProtoSSLEngineResult(status, consumed, produced);
    		}
    		break;
		}
		else
		{
       		try
       		{
           		restartHandshake();
	   			produced = recordBuffer.drainTo(networkData);
           		result = new ProtoSSLEngineResult(ProtoSSLEngineResult.Status.HS_NEED_UNWRAP, consumed, produced);
       		}
       		catch (IOException e)
       		{
	   			if (JsseDebug.isEnabled(deobfuscate("")))
	   			{
	       			JsseDebug.printLabeled(JsseDebug.marker, new StringBuffer().append(deobfuscate("")).append(e.toString()).toString());
	       			e.printStackTrace();
	   			}
	   			if (e.getCause() instanceof BufferOverflowException)
	   			{
		   			status = ProtoSSLEngineResult.Status.BUFFER_OVERFLOW;
    	       		produced = 0;
	       			result = new ProtoSSLEngineResult(status, consumed, produced);
	   			}
	   			else
		   			handleException(e);
       		}
       		break;
		}
	case STATE_APP_DATA:
        if (appDataValid)
		{
	 		try
	 		{
	     		result = wrapRecords(appDataV, networkData);
	 		}
	 		catch (BufferOverflowException boe)
	 		{
	     		if (JsseDebug.isEnabled(deobfuscate("")))
	     		{
		        	JsseDebug.printLabeled(JsseDebug.marker, new StringBuffer().append(deobfuscate("")).append(boe.toString()).toString());
		        	boe.printStackTrace();
	     		}
	     		result = new ProtoSSLEngineResult(ProtoSSLEngineResult.Status.BUFFER_OVERFLOW, 0, 0);
	 		}
	 		break;
		}
		else
	    	result = new ProtoSSLEngineResult(ProtoSSLEngineResult.Status.OK, 0, 0);
		break;
	case STATE_CLOSED_OUTBOUND:
        if (!(this.outboundDone) && appDataValid)
		{
           	try
			{
               	result = wrapRecords(appDataV, networkData);
			}
           	catch (BufferOverflowException boe)
			{
               	if (JsseDebug.isEnabled(deobfuscate("")))
               	{
                   	JsseDebug.printLabeled(JsseDebug.marker, new StringBuffer().append(deobfuscate("")).append(boe.toString()).toString());
                   	boe.printStackTrace();
               	}
               	result = new ProtoSSLEngineResult(ProtoSSLEngineResult.Status.BUFFER_OVERFLOW, 0, 0);
           	}
	 		break;
		}
	case STATE_CLOSED_INBOUND:
        if (!this.recordBuffer.isEmpty())
		{
           	try
			{
               	produced = recordBuffer.drainTo(networkData);
			}
           	catch (IOException e)
			{
               	if (JsseDebug.isEnabled(deobfuscate("")))
               	{
                  	JsseDebug.printLabeled(JsseDebug.marker, new StringBuffer().append(deobfuscate("")).append(e.toString()).toString());
                  	e.printStackTrace();
               	}
               	if (e.getCause() instanceof BufferOverflowException)
               	{
               		status = ProtoSSLEngineResult.Status.BUFFER_OVERFLOW;
               	    produced = 0;
               		return new ProtoSSLEngineResult(status, consumed, produced);
               	}
               	shutdownEngine();
               	SSLException sslException = new SSLException(e.toString());
               	throw (SSLException)sslException.initCause(e);
			}
           	if (recordBuffer.isEmpty())
           	{
               	shutdownEngine();
	       		status = ProtoSSLEngineResult.Status.CLOSED;
			}
           	else
			{
	       		status = ProtoSSLEngineResult.Status.HS_NEED_WRAP;
			}
           	result = new ProtoSSLEngineResult(status, consumed, produced);
			break;
   		}
   		else
   		{
       		shutdownEngine();
   	   		status = ProtoSSLEngineResult.Status.CLOSED;
	   		produced = 0;
       		result = new ProtoSSLEngineResult(status, consumed, produced);
       		break;   		
   		}
    case STATE_CLOSED:
        status = ProtoSSLEngineResult.Status.CLOSED;
        consumed = 0;
        produced = 0;
        result = new ProtoSSLEngineResult(status, consumed, produced);
        break;
    }
    if (JsseDebug.isEnabled(deobfuscate("")))
    {
        JsseDebug.printlnLabeled(JsseDebug.marker, new StringBuffer().append(deobfuscate("")).append(result.inBytesConsumed()).append(
                deobfuscate("")).append(result.outBytesProduced()).append(
                deobfuscate("")).append(result.getStatus()).toString());
    }            
    return result;
   }

   public ProtoSSLEngineResult unwrap(ByteBuffer networkData, ByteBuffer appData)
           throws SSLException, ReadOnlyBufferException
   {
      ProtoSSLEngineResult result = null;
      ProtoSSLEngineResult.Status status = null;
      int consumed = 0;
      int produced = 0;
      switch (state)
      {
         case STATE_CLOSED_OUTBOUND:
         case STATE_CLOSED_INBOUND:
            if (inboundDone || (networkData == null || networkData.remaining() == 0))
            {
               if (!recordBuffer.isEmpty())
               {
                  status = ProtoSSLEngineResult.Status.HS_NEED_WRAP;
                  consumed = 0;
                  return new ProtoSSLEngineResult(status, consumed, produced);
               }
               shutdownEngine();
               status = ProtoSSLEngineResult.Status.CLOSED;
               consumed = produced = 0;
               return new ProtoSSLEngineResult(status, consumed, produced);
            }
            break;
         case STATE_CLOSED:
            status = ProtoSSLEngineResult.Status.CLOSED;
            consumed = produced = 0;
            return new ProtoSSLEngineResult(status, consumed, produced);
      }
      if (networkData == null || networkData.remaining() == 0)
      {
         if (state != STATE_NEW)
         {
            consumed = produced = 0;
            result = new ProtoSSLEngineResult(ProtoSSLEngineResult.Status.BUFFER_UNDERFLOW, consumed, produced);
            return result;
         }
         if (!recordBuffer.isEmpty())
         {
            status = ProtoSSLEngineResult.Status.HS_NEED_WRAP;
            consumed = 0;
            return new ProtoSSLEngineResult(status, consumed, produced);
         }
         try
         {
            status = handshaker.getHandshakeStatus();
            produced = consumed = 0;
            return new ProtoSSLEngineResult(status, consumed, produced);
         }
         catch (IOException e)
         {
            if (JsseDebug.isEnabled(deobfuscate("")))
            {
               JsseDebug.printLabeled(JsseDebug.marker, new StringBuffer().append(deobfuscate("")).append(e.toString()).toString());
               e.printStackTrace();
            }
            handleException(e);
         }
      }
      if (appData != null && appData.isReadOnly())
         throw new ReadOnlyBufferException();
      try
      {
         if (JsseDebug.isEnabled(deobfuscate("")))
         {
            JsseDebug.printlnLabeled(JsseDebug.marker, deobfuscate(""));
         }
         result = unwrapRecords(this.reader.record, new ByteBuffer[] {networkData}, new ByteBuffer[] {appData});
      }
      catch (IOException e)
      {
         if (JsseDebug.isEnabled(deobfuscate("")))
            {
               JsseDebug.printLabeled(JsseDebug.marker, new StringBuffer().append(deobfuscate("")).append(e.toString()).toString());
            e.printStackTrace();
               }
         Throwable cause = e.getCause();
         if (cause != null)
         {
          	 if (cause instanceof BufferOverflowException)
	         {
	             status = ProtoSSLEngineResult.Status.BUFFER_OVERFLOW;
	             produced = 0;
	             return new ProtoSSLEngineResult(status, consumed, produced);
	         }
         	 else
	             this.handleException(e);
         }
         else
             this.handleException(e);
      }
      if (JsseDebug.isEnabled(deobfuscate("")))
       {
          JsseDebug.printlnLabeled(JsseDebug.marker, new StringBuffer().append(deobfuscate("")).append(result.inBytesConsumed()).append(
                  deobfuscate("")).append(result.outBytesProduced()).append(
                  deobfuscate("")).append(result.getStatus()).toString());
       }            
      return result;
   }

   public ProtoSSLEngineResult unwrap(ByteBuffer[] networkData, ByteBuffer[] appData) throws SSLException, ReadOnlyBufferException
   {
      boolean networkDataValid = true;
      ProtoSSLEngineResult result = null;
      ProtoSSLEngineResult.Status status = null;
      int consumed = 0;
      int produced = 0;
      ByteBuffer[] networkDataV;

      networkDataV = networkData;
      if (networkData == null || networkData.length == 0)
      {
    	  networkDataValid = false;
      }
      else
      {
      	for (int nd = 0; nd < networkData.length; nd++)
      	{
	    	if (networkData[nd] != null)
	    	{
		    	if (networkData[nd].remaining() != 0)
		    	{
		    		networkDataValid = true;
		    		break;
		    	}
	    	}
	    	networkDataValid = false;
      	}

      	// Copy networkData to networkDataV[] if networkData contains any null
      	// source buffer.
      	if (networkDataValid)
      	{
      		int rcvdByteBuffers = 0;
      		for (int nd = 0; nd < networkData.length; nd++)
      		{
      			if (networkData[nd] != null)
      				rcvdByteBuffers++;
      		}

      		if (rcvdByteBuffers < networkData.length)
      		{
      			networkDataV = new ByteBuffer[rcvdByteBuffers];
      			for (int nd = 0, ndv = 0; nd < networkData.length; nd++, ndv++)
      			{
      				if (networkData[nd] != null)
      					networkDataV[ndv] = networkData[nd];
		           	else
		           		ndv--;
	           }
	       }
      	}
      }

      switch (state)
      {
         case STATE_CLOSED_OUTBOUND:
         case STATE_CLOSED_INBOUND:
            if (inboundDone || !networkDataValid)
            {
               if (!recordBuffer.isEmpty())
               {
                  status = ProtoSSLEngineResult.Status.HS_NEED_WRAP;
                  consumed = 0;
                  return new ProtoSSLEngineResult(status, consumed, produced);
               }
               shutdownEngine();
               status = ProtoSSLEngineResult.Status.CLOSED;
               consumed = produced = 0;
               return new ProtoSSLEngineResult(status, consumed, produced);
            }
            break;
         case STATE_CLOSED:
            status = ProtoSSLEngineResult.Status.CLOSED;
            consumed = produced = 0;
            return new ProtoSSLEngineResult(status, consumed, produced);
      }
      if (!networkDataValid)
      {
         if (state != STATE_NEW)
         {
            consumed = produced = 0;
            return new ProtoSSLEngineResult(ProtoSSLEngineResult.Status.BUFFER_UNDERFLOW, consumed, produced);
         }
         if (!recordBuffer.isEmpty())
         {
            status = ProtoSSLEngineResult.Status.HS_NEED_WRAP;
            consumed = 0;
            return new ProtoSSLEngineResult(status, consumed, produced);
         }
                 
         try
         {
            status = handshaker.getHandshakeStatus();
            consumed = produced = 0;
            return new ProtoSSLEngineResult(status, consumed, produced);
         }
         catch (IOException e)
         {
            if (JsseDebug.isEnabled(deobfuscate("")))
            {
               JsseDebug.printLabeled(JsseDebug.marker, new StringBuffer().append(deobfuscate("")).append(e.toString()).toString());
               e.printStackTrace();
            }
            handleException(e);
         }
      }
      if (appData != null)
      {
      	for (int ad = 0; ad < appData.length; ad++)
      	{
        	if (appData[ad].isReadOnly())
         		throw new ReadOnlyBufferException();
      	}
  	  }
      try
      {
         if (JsseDebug.isEnabled(deobfuscate("")))
         {
            JsseDebug.printlnLabeled(JsseDebug.marker, deobfuscate(""));
         }
         result = unwrapRecords(this.reader.record, networkDataV, appData);
      }
      catch (IOException e)
      {
         if (JsseDebug.isEnabled(deobfuscate("")))
         {
            JsseDebug.printLabeled(JsseDebug.marker, new StringBuffer().append(deobfuscate("")).append(e.toString()).toString());
            e.printStackTrace();
         }

         if (e.getCause() instanceof BufferOverflowException)
         {
        	 status = ProtoSSLEngineResult.Status.BUFFER_OVERFLOW;
             produced = 0;
             return new ProtoSSLEngineResult(status, consumed, produced);
         }
         else
        	 this.handleException(e);
      }
      if (JsseDebug.isEnabled(deobfuscate("")))
      {
    	  JsseDebug.printlnLabeled(JsseDebug.marker, new StringBuffer().append(deobfuscate("")).append(result.inBytesConsumed()).append(
              deobfuscate("")).append(result.outBytesProduced()).append(
              deobfuscate("")).append(result.getStatus()).toString());
      }            
      return result;
   }

   public Runnable getDelegatedTask()
   {
      if (this.handshaker != null)
         return this.handshaker.handOutTask();
      return null;
   }

   private void restartHandshake() throws IOException
   {
      this.resetHandshaker();
      if (this.handshaker instanceof ClientHandshaker)
      {
         this.handshaker.kickstart();
      }
      else if (this.state != STATE_NEW)
      {
         this.handshaker.kickstart();
         this.handshaker.output.flush();
      }
   }

   public String getPeerHost()
   {
      return this.peerHost;
   }

   public int getPeerPort()
   {
      return this.peerPort;
   }

   public boolean isInboundDone()
   {
      return inboundDone;
   }

   public boolean isOutboundDone()
   {
      if (state == STATE_CLOSED)
      {
         this.outboundDone = true;
         return true;
      }
      return false;
   }

   public void closeOutbound()
   {
      this.markOutboundClosed(true);
   }

   private void markOutboundClosed(boolean enforceOutboundClose)
   {
      if (!outboundDone)
      {
          if (state == STATE_NEW)
              state = STATE_CLOSED_INBOUND;
          else
              state = STATE_CLOSED_OUTBOUND;
          outboundDone = true;            
         if (enforceOutboundClose & !alertSent)
         {
            try
            {
               this.sendAlertRecord(AbstractSSLSocket.ALERT_WARNING, AbstractSSLSocket.ALERT_CLOSE_NOTIFY);
            }
            catch (IOException e)
            {               
            }
         }
      }
   }

   public void closeInbound()
   {
      this.markInboundClosed(true);
   }

   private void markInboundClosed(boolean enforceInboundClose)
   {
      if (!inboundDone)
      {
          if (state == STATE_NEW)
              state = STATE_CLOSED_INBOUND;
          else
              state = STATE_CLOSED_OUTBOUND;
          inboundDone = true;
        
         if (enforceInboundClose & !alertSent)
         {
            try
            {
               this.sendAlertRecord(AbstractSSLSocket.ALERT_WARNING, AbstractSSLSocket.ALERT_CLOSE_NOTIFY);
            }
            catch (IOException e)
            {             
            }
         }
      }
   }

   public synchronized void setEnableSessionCreation(boolean flag)
   {
      this.enableSessionCreation = flag;
      if (this.handshaker != null && !this.handshaker.isStarted())
      {
         this.handshaker.setEnableSessionCreation(this.enableSessionCreation);
      }
   }

   public synchronized boolean getEnableSessionCreation()
   {
      return this.enableSessionCreation;
   }

   public int getPacketBufferSize()
   {
      return PACKET_BUFFER_SIZE;
   }

   public int getApplicationBufferSize()
   {
      return APPLICATION_BUFFER_SIZE;
   }

   private ProtoSSLEngineResult.Status processAlert(InputRecord record) throws IOException
   {
      ProtoSSLEngineResult.Status status = null;
      byte level = (byte) record.read();
      byte code = (byte) record.read();
      if (code == -1)
         this.fatalAlert(AbstractSSLSocket.ALERT_ILLEGAL_PARAMETER, deobfuscate(""));
      boolean verbose = JsseDebug.isEnabled(deobfuscate(""));
      if (verbose)
      {
         JsseDebug.printLabeled(JsseDebug.marker, currentThreadName());
         JsseDebug.printLabeled(JsseDebug.marker, new StringBuffer().append(deobfuscate("")).append(this.protocolVersion).append(deobfuscate("")).toString());
         if (level == AbstractSSLSocket.ALERT_FATAL)
            JsseDebug.printLabeled(JsseDebug.marker, deobfuscate(""));
         else if (level == AbstractSSLSocket.ALERT_WARNING)
            JsseDebug.printLabeled(JsseDebug.marker, deobfuscate(""));
         else
            JsseDebug.printLabeled(JsseDebug.marker, new StringBuffer().append(deobfuscate("")).append(0xFF & level).append(deobfuscate("")).toString());
         JsseDebug.printlnLabeled(JsseDebug.marker, AbstractSSLSocket.alertName(code));
      }

      if (level == AbstractSSLSocket.ALERT_WARNING)
      {
         if (code == AbstractSSLSocket.ALERT_CLOSE_NOTIFY)
         {
            if (this.state == STATE_NEW)
               this.fatalAlert(AbstractSSLSocket.ALERT_UNEXPECTED_MESSAGE, deobfuscate(""));
            else
            {
               this.shutdownEngine();
               status = ProtoSSLEngineResult.Status.CLOSED;
            }
         }
         else
         {
            if (this.handshaker != null)
               this.handshaker.handleWarning(code);
            status = ProtoSSLEngineResult.Status.HS_NEED_UNWRAP;
         }
      }
      else
      {
         String message = new StringBuffer().append(deobfuscate("")).append(AbstractSSLSocket.alertName(code)).toString();
         if (this.handshakeException == null)
            this.handshakeException = AbstractSSLSocket.newSSLException(code, message);
         this.fatalAlert(AbstractSSLSocket.ALERT_UNEXPECTED_MESSAGE, message);
      }
      return status;
   }

   public void onCipherChange(boolean change) throws IOException
   {
   }

   public String getHost()
   {
      return getPeerHost();
   }

   public int getPort()
   {
      return getPeerPort();
   }

   public int getLocalPort()
   {
      return -1;
   }

   public void close()
   {
	   shutdownEngine();
   }

   public String getPeerAddress()
   {
      try
      {
         return InetAddress.getByName(this.getHost()).getHostAddress();
      }
      catch (UnknownHostException e)
      {
         return null;
      }
   }

   public void handleException(Exception exception) throws SSLException
   {
      SSLException e;
      if (!(this.state == STATE_CLOSED_OUTBOUND || 
              this.state == STATE_CLOSED_INBOUND || this.state == STATE_CLOSED))
      {
         boolean sslException = exception instanceof SSLException;
         if (!sslException && exception instanceof IOException)
            try
            {
               fatalAlert(AbstractSSLSocket.ALERT_UNEXPECTED_MESSAGE, exception);
            }
            catch (IOException io)
            {
               e = (SSLException) new SSLException(exception.toString()).initCause(io);
               throw e;
            }
         byte alert = sslException ? AbstractSSLSocket.ALERT_UNEXPECTED_MESSAGE
                 : AbstractSSLSocket.ALERT_INTERNAL_ERROR;
         fatalAlert(alert, exception);
      }
      else
      {
         e = new SSLException(exception.toString());
         throw (SSLException) e.initCause(exception);
      }
   }

   private ProtoSSLEngineResult wrapRecords(ByteBuffer[] appData, ByteBuffer[] networkData)
           throws SSLException
   {
      int consumed = 0;
      int produced = 0;
      int positions[] = new int[appData.length];
      for (int i = 0; i < appData.length; ++i)
         positions[i] = appData[i].position();
      int estimatedDestinationSize = 0;
      for (int dstBufferIndex = 0; dstBufferIndex < networkData.length; dstBufferIndex++)
         estimatedDestinationSize += networkData[dstBufferIndex].remaining();
      try
      {
         synchronized (lock)
         {
            for (int srcBufferIndex = 0; srcBufferIndex < appData.length; srcBufferIndex++)
            {
               consumed += appData[srcBufferIndex].remaining();
               if (consumed > APPLICATION_BUFFER_SIZE)
               {
                  consumed -= appData[srcBufferIndex].remaining();
                  break;
               }
               if (appData[srcBufferIndex].hasArray())
               {
                  this.writer.record.write(appData[srcBufferIndex].array(), 
                          appData[srcBufferIndex].position() +
                          appData[srcBufferIndex].arrayOffset(), appData[srcBufferIndex].remaining());
                  appData[srcBufferIndex].position(appData[srcBufferIndex].position() + appData[srcBufferIndex].remaining());
               }
               else
               {
                  byte[] buf = new byte[appData[srcBufferIndex].remaining()];
                  appData[srcBufferIndex].get(buf, 0, buf.length);
                  this.writer.record.write(buf);
               }
            }
            if (this.writer.record.wouldOverflow(estimatedDestinationSize, 
                    this.writeCipherState, this.writeCipher))
            {
               this.writer.record.reset();
               throw new BufferOverflowException();
            }
            this.writer.record.addMac(this.writeCipherState);
            this.writer.record.encrypt(this.writeCipher);
            produced = this.writer.record.writeTo(networkData);
         }
      }
      catch (IOException e)
      {
         this.handleException(e);
         for (int i = 0; i < appData.length; i++)
            appData[i].position(positions[i]);
      }
      catch (RuntimeException e)
      {
         for (int i = 0; i < appData.length; i++)
            appData[i].position(positions[i]);
         if (e instanceof BufferOverflowException)
         {
             consumed = 0;
             produced = 0;
             return new ProtoSSLEngineResult(ProtoSSLEngineResult.Status.BUFFER_OVERFLOW, consumed, produced);
         }
         else
             this.handleException(e);        
      }
      return new ProtoSSLEngineResult(ProtoSSLEngineResult.Status.OK, consumed, produced);
   }

   // Decodes an obfuscated string literal: each char is XORed with a five-char repeating key.
   private static String deobfuscate(String s)
   {
      char[] b = s.toCharArray();
      int m = 0;
      while (m < b.length)
      {
         b[m] = (char) (b[m] ^ "v5\u0005e\u0002".charAt(m % 5));
         m++;
      }
      return new String(b);
   }
}
