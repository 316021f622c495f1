// Stand-in for AWS as ImageUploadUtils calls it through the AWS Android SDK 2.6.30 (a plain sign-in
// stand-in): Cognito Identity (AWS JSON 1.1: GetId and GetCredentialsForIdentity answer made-up
// ids and keys) and S3 (the bucket-region probe, and PutObject, which stores the uploaded body as
// s3/BUCKET/KEY under the run folder and answers with the body's MD5 as ETag, as S3 does).
package com.melvovan.avsignapp.standin;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public final class AwsStandIn implements StandIn.Route {
    private static final String IDENTITY_ID = "ca-central-1:00000000-1111-2222-3333-444444444444";
    private static final String TYPE = "application/x-amz-json-1.1";

    private final File folder;
    /** The stored objects' files, in the order of the PUTs that wrote them. */
    public final List<File> stored = new CopyOnWriteArrayList<>();

    AwsStandIn(File folder) {
        this.folder = folder;
    }

    /** Where the object BUCKET/KEY is stored. */
    public File file(String bucket, String key) {
        return new File(folder, bucket + "/" + key);
    }

    @Override
    public StandIn.Reply handle(StandIn.Call c) throws IOException {
        if (c.host.startsWith("cognito-identity.")) return cognito(c);
        int s3 = c.host.indexOf(".s3");
        if (s3 < 0) return StandIn.Reply.json(404, "{\"message\":\"no AWS stand-in for " + c.host + "\"}");
        String bucket = c.host.substring(0, s3); // virtual-host style: BUCKET.s3[.-]REGION.amazonaws.com/KEY
        String key = c.path.substring(1);
        if (key.isEmpty()) { // the SDK's bucket-region probe
            return new StandIn.Reply(200, "application/xml", null).header("x-amz-bucket-region", "us-east-1");
        }
        if (!"PUT".equals(c.method)) {
            return new StandIn.Reply(405, "application/xml", utf8("<Error><Code>MethodNotAllowed</Code></Error>"));
        }
        byte[] data = isAwsChunked(c) ? decodeAwsChunked(c.body) : c.body;
        File file = file(bucket, key);
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), data);
        stored.add(file);
        return new StandIn.Reply(200, null, null).header("ETag", "\"" + md5Hex(data) + "\"");
    }

    private static StandIn.Reply cognito(StandIn.Call c) {
        String target = String.valueOf(c.header("X-Amz-Target"));
        switch (target) {
            case "AWSCognitoIdentityService.GetId":
                return new StandIn.Reply(200, TYPE, utf8("{\"IdentityId\":\"" + IDENTITY_ID + "\"}"));
            case "AWSCognitoIdentityService.GetCredentialsForIdentity":
                long expiration = System.currentTimeMillis() / 1000 + 3600; // epoch seconds, as a JSON number
                return new StandIn.Reply(200, TYPE, utf8("{\"IdentityId\":\"" + IDENTITY_ID + "\",\"Credentials\":{"
                        + "\"AccessKeyId\":\"ASIASTANDIN000000000\",\"SecretKey\":\"standin-secret\","
                        + "\"SessionToken\":\"standin-session-token\",\"Expiration\":" + expiration + "}}"));
            default:
                return new StandIn.Reply(400, TYPE, utf8("{\"__type\":\"UnknownOperationException\",\"message\":\"" + target + "\"}"));
        }
    }

    private static boolean isAwsChunked(StandIn.Call c) {
        String sha = c.header("x-amz-content-sha256");
        String enc = c.header("Content-Encoding");
        return (sha != null && sha.startsWith("STREAMING-")) || (enc != null && enc.contains("aws-chunked"));
    }

    /** "HEXSIZE;chunk-signature=SIG\r\nDATA\r\n" ... "0;chunk-signature=SIG\r\n\r\n" -> DATA... */
    private static byte[] decodeAwsChunked(byte[] in) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        int i = 0;
        while (i < in.length) {
            int eol = i;
            while (eol + 1 < in.length && !(in[eol] == '\r' && in[eol + 1] == '\n')) eol++;
            int size = Integer.parseInt(new String(in, i, eol - i, StandardCharsets.US_ASCII).split(";", 2)[0].trim(), 16);
            i = eol + 2;
            if (size == 0) break;
            out.write(in, i, size);
            i += size + 2; // data + CRLF
        }
        return out.toByteArray();
    }

    private static String md5Hex(byte[] data) {
        try {
            StringBuilder sb = new StringBuilder();
            for (byte b : MessageDigest.getInstance("MD5").digest(data)) sb.append(String.format("%02x", b));
            return sb.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new AssertionError(e);
        }
    }

    private static byte[] utf8(String s) {
        return s.getBytes(StandardCharsets.UTF_8);
    }
}
