package app.core;

import ej.c0_2;
import ej.y_2;

import zj.l_2;
import zj.o_2;
import zj.q_2;
import zj.s_2;

import app.chat.Attachment;

public interface FileUploadApi {

    /**
     * The bucket argument replaces the {bucket} segment of the path.
     */
    @l_2
    @o_2("files/{bucket}")
    xj.b_2<ApiResponse<Attachment>> uploadFile(@s_2("bucket") String bucket,
                                                         @q_2("extra") c0_2 extra,
                                                         @q_2() y_2.c_2 file);
}
