package leak.controller;

import java.io.IOException;
import java.io.InputStream;

import javax.servlet.http.HttpServletRequest;

import leak.util.IOUtils;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.scheduling.concurrent.ThreadPoolTaskExecutor;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.context.request.async.DeferredResult;

/**
 * Both handlers return a DeferredResult at once, which frees the servlet thread; the response is
 * written later, when a task on the shared executor calls setResult.
 */
@RestController
public class AsyncController {

    /**
     * Both handlers submit their work to this pool, so its size and queue bound how many requests
     * can be waiting for a result.
     */
    @Autowired
    @Qualifier("asyncThreadPoolTaskExecutor")
    private ThreadPoolTaskExecutor asyncExecutor;

    @PostMapping("/doAsyncAuto")
    public DeferredResult<ResponseEntity<String>> doAsyncAuto(
            @RequestBody String reqBody) {
        System.out.println("doAsyncAuto");

        DeferredResult<ResponseEntity<String>> result = new DeferredResult<>();

        // Spring has already read and converted the whole body into reqBody before this method
        // runs, so the task captures only a String and never touches the request.
        asyncExecutor.execute(() -> {
            try {
                System.out.println("request body: " + reqBody);
                result.setResult(new ResponseEntity<>("ok", HttpStatus.OK));
            } catch (Exception e) {
                e.printStackTrace();
                result.setResult(new ResponseEntity<>("error", HttpStatus.INTERNAL_SERVER_ERROR));
            }
        });

        // Returning before the task runs is expected; Spring starts async processing and completes
        // the response on setResult.
        return result;
    }

    @PostMapping(value = "/doAsyncNormal")
    public DeferredResult<ResponseEntity<String>> doAsyncNormal(
            HttpServletRequest request) throws IOException {
        System.out.println("doAsyncNormal");

        final DeferredResult<ResponseEntity<String>> result = new DeferredResult<>();

        // the body is read on the request thread, as the request may be recycled before the task runs
        InputStream inputStream = request.getInputStream();
        // An IOException from reading the body leaves the handler before any task is queued.
        String requestBody = IOUtils.toString(inputStream, "utf-8");
        asyncExecutor.execute(() -> {
            try {
                System.out.println("request body: " + requestBody);
                // If the sleep is interrupted, the Throwable handler below turns it into a 500
                // response.
                Thread.sleep(20);

                result.setResult(new ResponseEntity<>("ok", HttpStatus.OK));
            } catch (Throwable e) {
                e.printStackTrace();
                result.setResult(new ResponseEntity<>("error", HttpStatus.INTERNAL_SERVER_ERROR));
            }
        });

        return result;
    }
}
