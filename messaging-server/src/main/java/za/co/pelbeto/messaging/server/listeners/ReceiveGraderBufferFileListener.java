/*
 * Handles the "ReceiveImageBufferFile" event by checking that the message data carries
 * materialNumber and imageData. It then Base64-decodes imageData and writes the bytes over the
 * file TransferImage.getFileForImage gives for that material number. The session is only logged.
 * The file work runs in a lazy Uni supplier when the transaction subscribes, so its errors reach
 * the handler as a failed Uni and the caller gets a 500 failure.
 */
package za.co.pelbeto.messaging.server.listeners;

import com.guicedee.client.IGuiceContext;
import com.guicedee.vertx.VertxEventDefinition;

import io.smallrye.mutiny.Uni;
import io.vertx.core.eventbus.Message;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Base64;

import lombok.extern.log4j.Log4j2;

import org.apache.commons.io.IOUtils;
import org.hibernate.reactive.mutiny.Mutiny;

import za.co.pelbeto.constants.actions.UWEServerMessage;
import za.co.pelbeto.messaging.client.images.TransferImage;

@Log4j2
public class ReceiveGraderBufferFileListener extends DefaultMessageServerListener
{

    @VertxEventDefinition("ReceiveImageBufferFile")
    public Uni<Void> handleReceiveImageBufferFile(Message<UWEServerMessage> message)
    {
        log.trace("📨 Image buffer file event received");
        Mutiny.SessionFactory sessionFactory = IGuiceContext.get(Mutiny.SessionFactory.class);

        return sessionFactory.withTransaction(session -> {
            UWEServerMessage serverMessage = message.body();
            log.trace("🏛️ Processing image buffer file with session: {}", session.hashCode());
            return processImageBufferFile(session, serverMessage);
        }).onItem().invoke(() -> {
            log.trace("✅ Successfully processed image buffer file");
            message.reply("success");
        }).onFailure().invoke(err -> {
            log.error("❌ Failed to process image buffer file: {}", err.getMessage(), err);
            message.fail(500, "ReceiveImageBufferFile - " + err.getMessage());
        });
    }

    /**
     * Process the actual image buffer file.
     */
    private Uni<Void> processImageBufferFile(Mutiny.Session session, UWEServerMessage serverMessage) {
        log.trace("🔄 Processing image buffer file with session: {}", session.hashCode());

        try {
            if (serverMessage.getData() == null || !serverMessage.getData().containsKey("materialNumber")) {
                log.error("❌ Message data is missing materialNumber");
                return Uni.createFrom().failure(new IllegalArgumentException("Message data is missing materialNumber"));
            }

            // The value goes through toString before parsing, so an Integer or a numeric string
            // both work; anything else throws NumberFormatException, which the outer catch returns
            // as a failure.
            Integer materialNumber = Integer.valueOf(serverMessage.getData().get("materialNumber").toString());
            log.debug("🖼️ Processing image for material number: {}", materialNumber);

            if (!serverMessage.getData().containsKey("imageData")) {
                log.error("❌ Message data is missing imageData");
                return Uni.createFrom().failure(new IllegalArgumentException("Message data is missing imageData"));
            }

            // The supplier runs only when the Uni is subscribed, so the file is written within the
            // transaction's pipeline rather than when this method returns.
            return Uni.createFrom().item(() -> {
                        try {
                            File imageFile = TransferImage.getFileForImage(materialNumber);
                            // The existing file is deleted and created again before any decoding,
                            // so the write below starts from an empty file.
                            if (imageFile.exists()) {
                                imageFile.delete();
                            }
                            imageFile.createNewFile();

                            String imageBase64 = serverMessage.getData().get("imageData").toString();
                            // Decoding runs after the file has been recreated empty; invalid
                            // Base64 throws IllegalArgumentException, which the catch below wraps.
                            byte[] imageData = Base64.getDecoder().decode(imageBase64);

                            // A hex entry is required here: a missing key makes toString throw,
                            // which the catch turns into a failure before anything is written.
                            String hexDump = serverMessage.getData().get("hex").toString();

                            // try-with-resources closes the stream even when the write fails.
                            try (FileOutputStream fos = new FileOutputStream(imageFile)) {
                                IOUtils.write(imageData, fos);
                            }

                            // Emits a null item, which the chain below discards so the result fits
                            // Uni<Void>.
                            return null;
                        } catch (Throwable e1) {
                            // Catches Throwable and wraps it in a RuntimeException, so the Uni
                            // fails and the handler replies 500.
                            log.error("❌ Cannot save image buffer file for material {}", materialNumber, e1);
                            throw new RuntimeException("Failed to save image buffer file", e1);
                        }
                    }).onItem().ignore().andContinueWithNull();

        } catch (Exception e) {
            // Errors thrown before the supplier is built, such as a bad materialNumber, are
            // returned as a failed Uni instead of propagating.
            log.error("❌ Error processing image buffer file: {}", e.getMessage(), e);
            return Uni.createFrom().failure(e);
        }
    }
}
